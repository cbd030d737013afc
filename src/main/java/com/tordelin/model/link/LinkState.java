/*
 * Serializable record of a terminal going online or offline, with the change time and the last
 * communication time.
 */
package com.tordelin.model.link;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 终端在线状态变更
 */
@Data
@NoArgsConstructor
public class LinkState implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tmnlAddr;

    private String tmnlIp;

    private LocalDateTime chgTime;

    private boolean onlineStatus;

    private LocalDateTime lastCommTime;

    /**
     * Sets only the address and IP; onlineStatus stays false and both times stay null until set.
     */
    public LinkState(String tmnlAddr, String tmnlIp) {
        this.tmnlAddr = tmnlAddr;
        this.tmnlIp = tmnlIp;
    }
}
