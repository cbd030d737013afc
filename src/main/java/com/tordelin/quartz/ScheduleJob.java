/*
 * Scheduled job definition: Quartz identity, description, job class, cron and status.
 */
package com.tordelin.quartz;

import org.quartz.Job;

import lombok.Data;

/**
 * 定时任务定义
 */
@Data
public class ScheduleJob {

    private String name;

    private String group;

    private String desc;

    private Class<? extends Job> clazz;

    private String cron;

    private int status;
}
