/*
 * Latest link state of one terminal, stored in Redis under its terminal address rather than its
 * serial number. It pairs with TmnlInfo through TmnlInfo.sa.
 */
package com.tordelin.model.link;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.data.annotation.Id;
import org.springframework.data.redis.core.RedisHash;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 终端链路信息,REDIS中以终端地址为键
 */
@Data
@NoArgsConstructor
@RedisHash("tmnlLinkInfo")
public class TmnlLinkInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private String sa;

    private String gateIp;

    private Integer gatePort;

    private String tmnlIp;

    private Integer tmnlPort;

    /**
     * The tests set this to the current time, together with HEARTBEAT, so the link check keeps the
     * terminal online.
     */
    private LocalDateTime commTime;

    private LinkTypeEnum linkType;

    private LocalDateTime tmnlTime;

    private Integer interval;

    public TmnlLinkInfo(String sa) {
        this.sa = sa;
    }
}
