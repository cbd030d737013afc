/*
 * Login, heartbeat or exit report from a gateway, carrying the same fields that TmnlLinkInfo
 * stores for each terminal.
 */
package com.tordelin.model.link;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 网关送来的登录、心跳、退出信息
 */
@Data
public class HeartBeatModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tmnlAddr;

    private String gateIp;

    private Integer gatePort;

    private String tmnlIp;

    private Integer tmnlPort;

    private LocalDateTime msgTime;

    /**
     * Which of the three LinkTypeEnum events this report is.
     */
    private LinkTypeEnum heartByteType;

    private LocalDateTime tmnlTime;

    private Integer interval;
}
