/*
 * Protocol types carried on frames, kept separate from the terminal-level PrtlTypeEnum.
 */
package com.tordelin.model.comm;

/**
 * 报文的规约类型
 */
public enum ProtocolType {
    Dl376_1,
    Dl376_1_09,
    Dl698_45,
    Gx_Fk,
    Gx_Jc,
    DlSouth,
}
