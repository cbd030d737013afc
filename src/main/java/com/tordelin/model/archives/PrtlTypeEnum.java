/*
 * Protocol type values stored in terminal records and in task directives.
 */
package com.tordelin.model.archives;

/**
 * 终端规约类型,其名称即规约插件的Dubbo分组
 */
public enum PrtlTypeEnum {
    PRTL_376,
    PRTL_698,
    PRTL_Gx_Fk,
    PRTL_Gx_Jc,
    PRTL_DlSouth,
}
