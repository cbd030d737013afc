/*
 * Working state of one task as it moves between the core and a protocol plug-in: task and terminal
 * records, a step code, a sub-channel, a sequence counter, and the frames to send and those
 * received.
 */
package com.tordelin.model.task.internal;

import com.tordelin.model.archives.TmnlInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;

/**
 * 执行中的任务,在核心与规约插件之间传递
 */
@Data
public class ProcessTask implements Serializable {
    private static final long serialVersionUID = 1L;

    private TaskInfo taskInfo;

    private TmnlInfo tmnlInfo;

    /**
     * 步骤码: 238 失败, 255 完成, 254 完成但有后续帧, 其余为中间态
     */
    private int step;

    /**
     * 子通道(主站地址)
     */
    private int ca;

    /**
     * An AtomicInteger, so increments from several threads are not lost; it is null until set.
     */
    private AtomicInteger seq;

    /**
     * A LinkedList, so frames can be taken from the front in order.
     */
    private LinkedList<byte[]> sendMsgList = new LinkedList<>();

    private List<byte[]> recvMsgList = new ArrayList<>();
}
