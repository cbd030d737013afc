/*
 * One device a task acts on, a terminal or a meter, with its serial number and the data items to
 * handle.
 */
package com.tordelin.model.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 任务的业务对象
 */
@Data
public class BusinessObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private ProductCodeEnum productCode;

    private String devSn;

    /**
     * 每项为一个数据项的JSON文本
     */
    private List<String> dataItemList = new ArrayList<>();
}
