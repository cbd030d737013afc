/*
 * Directive from the task bus for one device, with its protocol, expiry, timeout and business
 * objects. result, isLast and errorCode are filled when it is sent back as the reply.
 */
package com.tordelin.model.task;

import com.tordelin.model.archives.PrtlTypeEnum;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 任务总线下发的指令,执行结果也以它回复
 */
@Data
public class DirectiveTransModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String devSn;

    private PrtlTypeEnum protocolType;

    private LocalDateTime expireTime;

    /**
     * 通讯超时,单位秒
     */
    private int commTimeout;

    /**
     * The Boolean wrappers can be null, unlike the primitive commTimeout, which defaults to 0.
     */
    private Boolean needResponse;

    private Boolean result;

    private Boolean isLast;

    private String errorCode;

    private List<BusinessObject> businessObjectList = new ArrayList<>();
}
