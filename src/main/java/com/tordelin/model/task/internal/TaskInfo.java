/*
 * Task for one terminal, stored in Redis under its task number with its slot indexed so tasks can
 * be queried by slot. It wraps the received directive together with priority, numbering and times.
 */
package com.tordelin.model.task.internal;

import com.tordelin.model.task.CmdTypeEnum;
import com.tordelin.model.task.DirectiveTransModel;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.data.annotation.Id;
import org.springframework.data.redis.core.RedisHash;
import org.springframework.data.redis.core.index.Indexed;

import lombok.Data;

/**
 * 终端级任务,REDIS中以任务号为键
 */
@Data
@RedisHash("taskInfo")
public class TaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private String nId;

    private String devSn;

    /**
     * The tests copy the terminal's slot here, so a task follows its terminal's slot.
     */
    @Indexed
    private int slot;

    private CmdTypeEnum cmdType;

    private int priority;

    private int serialNo;

    private int totalNum;

    private LocalDateTime receiveTime;

    private LocalDateTime startTime;

    private DirectiveTransModel transModel;
}
