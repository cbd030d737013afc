/*
 * Serializable meter record held inside a terminal record, with its address, measuring point and
 * protocol parameters.
 */
package com.tordelin.model.archives;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * 电表档案
 */
@Data
public class MeterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String meterAddr;

    /**
     * 测量点号
     */
    private Integer mpIndex;

    private Map<String, String> protocolParams;
}
