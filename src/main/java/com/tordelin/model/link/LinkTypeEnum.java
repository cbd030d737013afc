/*
 * Link event kinds, used both on gateway reports and on stored link records.
 */
package com.tordelin.model.link;

/**
 * 链路报文类型
 */
public enum LinkTypeEnum {
    LOGIN,
    HEARTBEAT,
    EXIT,
}
