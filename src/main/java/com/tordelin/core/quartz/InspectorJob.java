/*
 * Runs a Quartz job every few seconds that drives each device's queued tasks. It reads the tasks
 * stored under this site's slots, groups them by device serial, and handles each device in
 * parallel. Expired tasks, timed-out tasks and, for offline or upgrading devices, all remaining
 * tasks are reported as failed through TASK_RESP events. Otherwise it starts waiting tasks up to
 * two concurrency limits, one for PROXY_TRANS_ commands and one for all other commands. Started
 * tasks are tracked in the shared SiteInfo.tasks map by NId, which is how later rounds count what
 * is already running.
 */
package com.tordelin.core.quartz;

import com.tordelin.core.SiteInfo;
import com.tordelin.core.event.EventSource;
import com.tordelin.core.event.EventType;
import com.tordelin.core.event.listener.EventLsnrManager;
import com.tordelin.core.redis.TaskInfoRepository;
import com.tordelin.core.redis.TmnlInfoRepository;
import com.tordelin.model.archives.MeterInfo;
import com.tordelin.model.archives.PrtlTypeEnum;
import com.tordelin.model.archives.TmnlInfo;
import com.tordelin.model.task.BusinessObject;
import com.tordelin.model.task.DirectiveTransModel;
import com.tordelin.model.task.ProductCodeEnum;
import com.tordelin.model.task.internal.ProcessTask;
import com.tordelin.model.task.internal.TaskInfo;
import com.tordelin.quartz.QuartzJobFactory;
import com.tordelin.quartz.ScheduleJob;
import com.tordelin.utils.AllocateCaUtil;
import com.tordelin.utils.SpringContextUtil;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.SerializationUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description 该任务主要完成,判断当前终端状态,下发判断当前终端可执行任务等,并下发任务协议解析组件
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
@Configuration
@ConditionalOnBean(QuartzJobFactory.class)
public class InspectorJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(InspectorJob.class);

    @Autowired
    private TmnlInfoRepository tmnlInfoRepository;

    @Autowired
    private TaskInfoRepository taskInfoRepository;

    // 周期调度的时间表达式,单位秒
    @Value("${quartz.job.inspector.interval:5}")
    private String interval;


    /**
     * Registers this class with QuartzJobFactory once the bean is built; the class-level
     * annotations make Quartz skip overlapping runs and create the bean only when a
     * QuartzJobFactory bean exists.
     */
    @PostConstruct
    private void addWork() {
        ScheduleJob job = new ScheduleJob();
        job.setName(InspectorJob.class.getName());
        job.setGroup(InspectorJob.class.getName());
        job.setDesc("终端任务调度");
        job.setClazz(InspectorJob.class);
        // With the default interval of 5 the cron is "0/5 * * * * ?", firing at seconds 0, 5, 10 …
        // 55 of each minute; a value that does not divide 60, such as 7, leaves a shorter gap
        // before second 0 (56 then 0).
        job.setCron(String.format("0/%s * * * * ?", interval));
        job.setStatus(0);
        log.info("[核心]终端任务调度的时间CRON表达式为[{}]", job.getCron());

        QuartzJobFactory.addWork(job);
    }


    /**
     * 检查超期、超时任务及终端状态,并按并发数启动待执行任务
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The start time is kept so the closing log can report how long the round took.
        LocalDateTime startTime = LocalDateTime.now();
        log.info("[核心]开始执行新一轮的任务调度[{}]", startTime);

        // Any exception from loading or from a device's processing is caught and logged below, so
        // the round still ends with its timing log and the next trigger runs normally.
        try {
            // 查询节点管理槽中的所有任务
            Map<String, List<TaskInfo>> taskInfoMap = getAllTask();
            List<String> devSns = new ArrayList<>(taskInfoMap.keySet());
            // With no task in any slot the round ends early and the closing timing log is skipped.
            if (devSns.isEmpty()) {
                return;
            }

            log.info("[核心]本轮共计查询到[{}]节点管理槽中有任务的终端共计[{}]", SiteInfo.fulPath, devSns.size());

            // Devices are processed concurrently, so everything inside touches shared SiteInfo
            // state from several threads; a return inside this lambda ends only the current
            // device's handling.
            devSns.parallelStream().forEach(devSn -> {
                List<TaskInfo> tmnlTaskInfos = taskInfoMap.get(devSn);
                log.debug("[核心]开始处理终端[{}]的任务,任务总量为[{}]", devSn, tmnlTaskInfos.size());

                // A task is expired once its transmission model's expire time is earlier than now,
                // whether or not it has started.
                List<TaskInfo> taskExpires = tmnlTaskInfos.stream()
                        .filter(task -> task.getTransModel().getExpireTime().isBefore(LocalDateTime.now())).collect(Collectors.toList());
                if (!taskExpires.isEmpty()) {
                    log.debug("[核心]终端[{}]的任务,存在超期任务,超期任务总量为[{}]", devSn, taskExpires.size());
                    for (int i = 0; i < taskExpires.size(); i++) {
                        TaskInfo taskInfo = taskExpires.get(i);

                        DirectiveTransModel model = taskInfo.getTransModel();
                        model.setErrorCode(String.format("ET002任务执行时间超期,判定时间[%s],超期时间[%s]", LocalDateTime.now(), model.getExpireTime()));
                        // Marks the failure as the last reply when the task's serial number equals
                        // its total count, for example serial 3 of 3.
                        model.setIsLast(taskInfo.getSerialNo() == taskInfo.getTotalNum());
                        model.setResult(false); // 设置为失败

                        // 发送需要更新的任务
                        EventSource es = new EventSource(EventType.TASK_RESP);
                        ProcessTask task = new ProcessTask();
                        // Every failure path in this method sends the same step value with the
                        // task attached, under the TASK_RESP event type.
                        task.setStep(238);
                        task.setTaskInfo(taskInfo);

                        es.putEventData(task);
                        EventLsnrManager.onEvent(es);
                    }

                    // 避免重复改单,执行移除将不再处理这些任务
                    tmnlTaskInfos.removeAll(taskExpires);
                }

                // Only started tasks can time out: with a start of 10:00:00 and a comm timeout of
                // 30, the task times out once now passes 10:00:30.
                List<TaskInfo> taskTimeOuts = tmnlTaskInfos.stream()
                        .filter(task -> task.getStartTime() != null && task.getStartTime().plusSeconds(task.getTransModel().getCommTimeout()).isBefore(LocalDateTime.now()))
                        .collect(Collectors.toList());
                if (!taskTimeOuts.isEmpty()) {
                    log.debug("[核心]终端[{}]的任务,存在超时任务,超时任务总量为[{}]", devSn, taskTimeOuts.size());
                    for (int i = 0; i < taskTimeOuts.size(); i++) {
                        TaskInfo taskInfo = taskTimeOuts.get(i);

                        DirectiveTransModel model = taskInfo.getTransModel();
                        model.setErrorCode(String.format("ET002终端回复超时,开始时间[%s],超时时间[%s]", taskInfo.getStartTime(), LocalDateTime.now()));
                        model.setIsLast(taskInfo.getSerialNo() == taskInfo.getTotalNum());
                        model.setResult(false); // 设置为失败

                        // 发送需要更新的任务
                        EventSource es = new EventSource(EventType.TASK_RESP);
                        ProcessTask task = new ProcessTask();
                        task.setStep(238);
                        task.setTaskInfo(taskInfo);

                        es.putEventData(task);
                        EventLsnrManager.onEvent(es);
                    }

                    // 避免重复改单,执行移除将不再处理这些任务
                    tmnlTaskInfos.removeAll(taskTimeOuts);
                }

                //  获取终端的完整档案
                tmnlInfoRepository = (TmnlInfoRepository) SpringContextUtil.getBean("tmnlInfoRepository", tmnlInfoRepository);
                // The device archive decides what happens to the tasks that survived the expiry
                // and timeout checks.
                Optional<TmnlInfo> tmnlInfoOp = tmnlInfoRepository.findById(devSn);
                TmnlInfo tmnlInfo;
                if (tmnlInfoOp.isPresent()) {
                    tmnlInfo = tmnlInfoOp.get();

                    // When the device is offline, every remaining task, running or waiting, is
                    // reported as failed and nothing is started.
                    if (!tmnlInfo.isOnline()) { // 终端离线状态
                        log.debug("[核心]终端[{}]的任务,终端不在线,当前所有任务失效", devSn);

                        for (int i = 0; i < tmnlTaskInfos.size(); i++) {
                            TaskInfo taskInfo = tmnlTaskInfos.get(i);

                            DirectiveTransModel model = taskInfo.getTransModel();
                            model.setErrorCode(String.format("EL001任务对应设备[%s]离线或无法连接,请在设备上线后重新发送", model.getDevSn()));
                            model.setIsLast(taskInfo.getSerialNo() == taskInfo.getTotalNum());
                            model.setResult(false); // 设置为失败

                            // 发送需要更新的任务
                            EventSource es = new EventSource(EventType.TASK_RESP);
                            ProcessTask task = new ProcessTask();
                            task.setStep(238);
                            task.setTaskInfo(taskInfo);

                            es.putEventData(task);
                            EventLsnrManager.onEvent(es);
                        }
                        return;
                    }

                    // An upgrading device gets the same treatment with its own error code, and its
                    // remaining tasks are all failed.
                    if (tmnlInfo.isInUpgrade()) { // 终端正在升级中
                        log.debug("[核心]终端[{}]的任务,终端正在升级中,当前不接受终端任务", devSn);

                        for (int i = 0; i < tmnlTaskInfos.size(); i++) {
                            TaskInfo taskInfo = tmnlTaskInfos.get(i);

                            DirectiveTransModel model = taskInfo.getTransModel();
                            model.setErrorCode(String.format("EL004任务对应设备[%s]正在升级中,请在升级完成后再试", model.getDevSn()));
                            model.setIsLast(taskInfo.getSerialNo() == taskInfo.getTotalNum());
                            model.setResult(false); // 设置为失败

                            // 发送需要更新的任务
                            EventSource es = new EventSource(EventType.TASK_RESP);
                            ProcessTask task = new ProcessTask();
                            task.setStep(238);
                            task.setTaskInfo(taskInfo);

                            es.putEventData(task);
                            EventLsnrManager.onEvent(es);
                        }
                        return;
                    }

                    // The earlier removals can empty the list, in which case there is nothing to
                    // start for this device.
                    if (tmnlTaskInfos.isEmpty()) { // 无任务执行,可能任务被前面的操作判定为超期,执行失败
                        log.debug("[核心]终端[{}]的任务,进过环境判断后发现本轮已经无任务可以执行", devSn);
                        return;
                    }

                    // 缓存进入执行队列
                    String sa = tmnlInfo.getSa();
                    // Records the device address in the shared address set before any of its tasks
                    // is started.
                    if (!SiteInfo.tmnlAddrSet.contains(sa)) {
                        SiteInfo.tmnlAddrSet.add(sa);
                    }

                    // 1.首先透传任务,可以继续加载
                    int transConcurrence = tmnlInfo.getConcurrenceNum();
                    // Counts this device's pass-through tasks already running, meaning their NId
                    // is already a key of SiteInfo.tasks.
                    long inExecTransNum = tmnlTaskInfos.stream().filter(t -> SiteInfo.tasks.containsKey(t.getNId()))
                            .filter(t -> t.getCmdType().name().startsWith("PROXY_TRANS_"))
                            .count();
                    // Each pass starts one task and raises the count by one: with a limit of 3,
                    // one running and four waiting, two are started and the loop stops at 3.
                    for (; inExecTransNum < transConcurrence; inExecTransNum += 1L) {
                        // The candidate list is rebuilt every pass because startTask sets the
                        // start time and adds the NId to SiteInfo.tasks, which drops the started
                        // task from the next pass; lowest priority value comes first, then NId,
                        // then receive time.
                        List<TaskInfo> prepareTasks = tmnlTaskInfos.stream().filter(t -> !SiteInfo.tasks.containsKey(t.getNId()) && t.getStartTime() == null)
                                .filter(t -> t.getCmdType().name().startsWith("PROXY_TRANS_"))
                                .sorted(Comparator.comparingInt(TaskInfo::getPriority).thenComparing(TaskInfo::getNId).thenComparing(TaskInfo::getReceiveTime))
                                .collect(Collectors.toList());
                        if (prepareTasks.size() == 0) {
                            break;
                        }
                        log.debug("[核心]终端[{}]正在执行的透传任务数[{}]小于终端的透传并发数[{}],可以增加执行并发透传任务", devSn, inExecTransNum, transConcurrence);

                        TaskInfo taskInfo = prepareTasks.get(0);
                        startTask(tmnlInfo, taskInfo);
                    }

                    // 2.其次是普通任务执行
                    // 受全局并发数控制
                    int normalConcurrence = SiteInfo.tmnlConcurrence;
                    // Ordinary tasks are counted and started the same way, but against the global
                    // SiteInfo.tmnlConcurrence instead of the device's own concurrence number.
                    long inExecNormalNum = tmnlTaskInfos.stream().filter(t -> SiteInfo.tasks.containsKey(t.getNId()))
                            .filter(t -> !t.getCmdType().name().startsWith("PROXY_TRANS_"))
                            .count();
                    // The loop ends either when the limit is reached or when no unstarted ordinary
                    // task is left.
                    for (; inExecNormalNum < normalConcurrence; inExecNormalNum += 1L) {
                        List<TaskInfo> prepareTasks = tmnlTaskInfos.stream().filter(t -> !SiteInfo.tasks.containsKey(t.getNId()) && t.getStartTime() == null)
                                .filter(t -> !t.getCmdType().name().startsWith("PROXY_TRANS_"))
                                .sorted(Comparator.comparingInt(TaskInfo::getPriority).thenComparing(TaskInfo::getNId).thenComparing(TaskInfo::getReceiveTime))
                                .collect(Collectors.toList());
                        if (prepareTasks.size() == 0) {
                            break;
                        }
                        log.debug("[核心]终端[{}]正在执行的普通任务数[{}]小于终端的普通任务并发数[{}],可以增加执行并发普通任务", devSn, inExecNormalNum, normalConcurrence);

                        TaskInfo taskInfo = prepareTasks.get(0);
                        startTask(tmnlInfo, taskInfo);
                    }
                } else {
                    // Without a cached archive the device's tasks are neither failed nor started,
                    // so they stay in the slot and are looked at again next round.
                    log.debug("[核心]终端[{}]的任务,缓存无档案,请下装档案", devSn);
                }
            });

        } catch (Exception e) {
            // The error is logged with an empty message and the exception's stack trace.
            log.error("", e);
        }

        // The duration is computed with the arguments reversed and then made absolute, so the
        // logged milliseconds are still positive.
        LocalDateTime endTime = LocalDateTime.now();
        /***************本轮任务运行时间***************/
        log.info("[核心]一个周期定时任务执行完毕[{}],花费[{}]毫秒", startTime, Duration.between(endTime, startTime).abs().toMillis());
    }

    /**
     * get all tasks of the managed slots
     *
     * @return key:devsn value:task list belong to this device
     */
    private Map<String, List<TaskInfo>> getAllTask() {
        // The repository field is set from SpringContextUtil before each use, both here and in
        // startTask.
        taskInfoRepository = (TaskInfoRepository) SpringContextUtil.getBean("taskInfoRepository", taskInfoRepository);

        // filled from a parallel stream, so the list must be synchronized
        List<TaskInfo> tasks = Collections.synchronizedList(new ArrayList<>());
        // Each slot is queried concurrently; a null result from the repository counts as an empty
        // list.
        SiteInfo.slots.parallelStream().forEach(slot -> {
            tasks.addAll(Optional.ofNullable(taskInfoRepository.findBySlot(slot)).orElse(new ArrayList<>()));
        });
        if (tasks.size() > 0) {
            log.debug("[核心]共计查询到节点管理槽中的任务共计[{}]", tasks.size());
        }

        // Grouping by device serial gives the per-device lists that execute walks; a device only
        // appears if at least one of its tasks was found.
        return tasks.stream().collect(Collectors.groupingBy(TaskInfo::getDevSn));
    }

    /**
     * 定制档案,因为任务的下发信息可能只是针对终端档案中的部分数据,因此要配合获取，避免干扰
     */
    private TmnlInfo customizeArchive(TmnlInfo tmnlInfo, List<BusinessObject> businessObjects) {
        // Changes the archive it is given: every meter whose key is not a METER business object's
        // device serial is removed from the meter document map and from the meter serial map.
        Map<String, MeterInfo> meterInfoMap = tmnlInfo.getMeterDocMap();
        // If no business object is a METER, the set is empty and every meter is removed from the
        // archive.
        Set<String> busiMeterSet = businessObjects.stream().filter(businessObject -> businessObject.getProductCode() == ProductCodeEnum.METER)
                .map(BusinessObject::getDevSn)
                .collect(Collectors.toSet());
        Iterator<Map.Entry<String, MeterInfo>> it = meterInfoMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MeterInfo> item = it.next();
            if (!busiMeterSet.contains(item.getKey())) {
                // The meter serial map is keyed by meter address for the 698 protocol and by the
                // measuring-point index as text for other protocols, so the matching key form must
                // be used.
                if (tmnlInfo.getPrtlType() == PrtlTypeEnum.PRTL_698) {
                    tmnlInfo.getMeterSnMap().remove(item.getValue().getMeterAddr());
                } else {
                    tmnlInfo.getMeterSnMap().remove(item.getValue().getMpIndex().toString());
                }
                // Removing through the iterator is what allows entries to be dropped from the map
                // while it is being walked.
                it.remove();
            }
        }
        return tmnlInfo;
    }

    /**
     * 创建新的任务
     */
    private void startTask(TmnlInfo tmnlInfo, TaskInfo taskInfo) {
        // 初始化任务和对应的数据
        taskInfo.setStartTime(LocalDateTime.now());
        taskInfoRepository = (TaskInfoRepository) SpringContextUtil.getBean("taskInfoRepository", taskInfoRepository);
        // Saving the start time comes first, so once the stored record is read back in a later
        // round the timeout check applies to it and the start loops skip it.
        taskInfoRepository.save(taskInfo); // record start time

        // 发送新的任务
        ProcessTask processTask = new ProcessTask();
        // The sub-channel comes from the device serial, so all tasks of one device get the
        // sub-channel that AllocateCaUtil gives for that serial.
        int ca = AllocateCaUtil.getCa(tmnlInfo.getDevSn());
        processTask.setCa(ca); // 子通道固定分配原则
        // Each started task gets its own sequence counter beginning at zero.
        processTask.setSeq(new AtomicInteger(0));
        // Each task narrows its own copy of the archive, so later tasks of the same round still see
        // every meter of the device.
        processTask.setTmnlInfo(customizeArchive(SerializationUtils.clone(tmnlInfo), taskInfo.getTransModel().getBusinessObjectList()));
        processTask.setTaskInfo(taskInfo);
        log.debug("[核心]终端[{}]的任务[{}]开始执行,分配的子通道为[{}]", tmnlInfo.getDevSn(), taskInfo.getNId(), ca);

        // 任务执行中
        EventSource es = new EventSource(EventType.TASK_RECV);
        // The ready task is handed on as a TASK_RECV event, while failures in execute go out as
        // TASK_RESP.
        es.putEventData(processTask);
        EventLsnrManager.onEvent(es);

        // Registering the NId here is what marks the task as running for the concurrency counts in
        // this and later rounds.
        SiteInfo.tasks.put(taskInfo.getNId(), processTask);
    }
}
