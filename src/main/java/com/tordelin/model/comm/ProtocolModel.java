/*
 * Serializable frame record: terminal address, sub-channel, protocol type, raw bytes, time,
 * frontIp and the terminal IP and port.
 */
package com.tordelin.model.comm;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 上下行报文
 */
@Data
public class ProtocolModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tmnlAddr;

    /**
     * 主站地址,0为终端主动上报
     */
    private int stationAddr;

    private ProtocolType protocolType;

    /**
     * Raw frame bytes; MathUtil.parseBytes2Str turns them into hex for logs.
     */
    private byte[] messages;

    private LocalDateTime msgTime;

    private String frontIp;

    private String tmnlIp;

    private Integer tmnlPort;
}
