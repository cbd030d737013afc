/*
 * Terminal record stored in Redis through Spring Data, holding its address, slot, protocol,
 * connection, state and meter records.
 */
package com.tordelin.model.archives;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.data.annotation.Id;
import org.springframework.data.redis.core.RedisHash;
import org.springframework.data.redis.core.index.Indexed;

import lombok.Data;

/**
 * 终端档案,REDIS中以终端序号为键
 */
@Data
@RedisHash("tmnlInfo")
public class TmnlInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private String devSn;

    /**
     * 终端地址
     */
    private String sa;

    /**
     * Indexed, so repositories can query terminals by slot; the tests place terminals in slots 900
     * and 1000.
     */
    @Indexed
    private int slot;

    private PrtlTypeEnum prtlType;

    private String tmnlIp;

    private Integer tmnlPort;

    private boolean online;

    private boolean inUpgrade;

    /**
     * 透传任务并发数
     */
    private int concurrenceNum;

    private Map<String, String> protocolParams;

    /**
     * 电表档案,键为电表序号
     */
    private Map<String, MeterInfo> meterDocMap = new HashMap<>();

    /**
     * 698终端以电表地址为键,其余以测量点号为键,值为电表序号
     */
    private Map<String, String> meterSnMap = new HashMap<>();
}
