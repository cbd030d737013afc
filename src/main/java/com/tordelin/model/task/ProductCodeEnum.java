/*
 * Device kinds a business object can name: a terminal or a meter.
 */
package com.tordelin.model.task;

/**
 * 业务对象的设备类别
 */
public enum ProductCodeEnum {
    TERMINAL,
    METER,
}
