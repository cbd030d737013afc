package com.tordelin.protocol;

import com.tordelin.model.task.internal.ProcessTask;

/**
 * 规约插件接口,由各规约插件程序经Dubbo提供
 */
public interface IProtocol {

    /**
     * 组帧: 生成待下发的报文
     */
    ProcessTask encode(ProcessTask task);

    /**
     * 解帧: 解析收到的报文
     */
    ProcessTask decode(ProcessTask task);
}
