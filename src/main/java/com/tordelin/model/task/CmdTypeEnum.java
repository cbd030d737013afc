/*
 * Task command kinds: a plain data read and its PROXY_TRANS_ counterpart.
 */
package com.tordelin.model.task;

/**
 * 任务命令类型,名称以PROXY_TRANS_开头的为透传命令
 */
public enum CmdTypeEnum {
    READ_DATA,
    PROXY_TRANS_READ_DATA,
}
