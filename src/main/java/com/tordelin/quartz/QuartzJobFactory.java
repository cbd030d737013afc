/*
 * Keeps a registry of job definitions, keyed by name, and schedules them on Quartz's default
 * scheduler. That scheduler is started after Spring builds this bean and shut down before the bean
 * is destroyed. Callers register with addWork, then call restartWork by name; getAllWork maps the
 * scheduler's job keys back to the registered definitions. The scheduler and the registry are
 * static, so the static methods work only once start has run.
 */
package com.tordelin.quartz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 定时任务管理,使用Quartz自身的调度器,任务实例由Quartz自行创建
 */
@Component
public class QuartzJobFactory {
    private static final Logger log = LoggerFactory.getLogger(QuartzJobFactory.class);

    /**
     * 已登记的任务,以名称为键
     */
    private static final Map<String, ScheduleJob> works = new ConcurrentHashMap<>();

    private static Scheduler scheduler;

    @PostConstruct
    private void start() throws SchedulerException {
        // Loads the default scheduler from Quartz's own configuration, outside Spring.
        scheduler = StdSchedulerFactory.getDefaultScheduler();
        scheduler.start();
    }

    @PreDestroy
    private void stop() throws SchedulerException {
        scheduler.shutdown();
    }

    public static void addWork(ScheduleJob job) {
        works.put(job.getName(), job);
    }

    /**
     * 按登记的CRON调度该任务,已调度的被替换
     */
    public static void restartWork(String name) {
        // The name must have been registered with addWork first.
        ScheduleJob job = works.get(name);
        JobDetail detail = JobBuilder.newJob(job.getClazz())
                .withIdentity(job.getName(), job.getGroup())
                .withDescription(job.getDesc())
                .build();
        // The trigger shares the job's name and group, so replacing the job also replaces its
        // trigger.
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(job.getName(), job.getGroup())
                .withSchedule(CronScheduleBuilder.cronSchedule(job.getCron()))
                .build();
        try {
            // true overwrites an existing job with the same key along with its triggers, so a
            // changed cron takes effect on restart.
            scheduler.scheduleJob(detail, Collections.singleton(trigger), true);
        } catch (SchedulerException e) {
            log.error("[核心]定时任务[{}]调度失败", name, e);
        }
    }

    /**
     * 当前已调度的任务
     */
    public static List<ScheduleJob> getAllWork() {
        List<ScheduleJob> jobs = new ArrayList<>();
        try {
            // Looked up by name only, so a scheduled job never passed to addWork appears as null.
            for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
                jobs.add(works.get(key.getName()));
            }
        } catch (SchedulerException e) {
            log.error("[核心]查询定时任务失败", e);
        }
        return jobs;
    }
}
