/*
 * Handles a newly received task. The protocol plugin encodes it, and changed protocol parameters
 * for the terminal or its meters are written back to the stored terminal record. The encoded task
 * then replaces the entry in SiteInfo.tasks. On failure a TASK_RESP with result false is emitted
 * and processing stops. On step 255 a successful TASK_RESP is emitted, and any other step only
 * logs. In both non-failure cases the encoded task goes into the same EventSource and on to next.
 */
package com.tordelin.core.event.handlers;

import com.alibaba.fastjson.JSON;
import com.tordelin.core.SiteInfo;
import com.tordelin.core.event.EventProcess;
import com.tordelin.core.event.EventSource;
import com.tordelin.core.event.EventType;
import com.tordelin.core.event.listener.EventLsnrManager;
import com.tordelin.core.protocol.ProtocolService;
import com.tordelin.core.redis.TmnlInfoRepository;
import com.tordelin.model.archives.PrtlTypeEnum;
import com.tordelin.model.archives.TmnlInfo;
import com.tordelin.model.exception.CheckException;
import com.tordelin.model.task.DirectiveTransModel;
import com.tordelin.model.task.internal.ProcessTask;
import com.tordelin.model.task.internal.TaskInfo;
import com.tordelin.protocol.IProtocol;
import com.tordelin.utils.CompareUtil;
import com.tordelin.utils.SpringContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TaskRecvHandler extends EventProcess {
    private static final Logger log = LoggerFactory.getLogger(TaskRecvHandler.class);

    @Autowired
    private ProtocolService protocolService;

    @Autowired
    private TmnlInfoRepository tmnlInfoRepository;

    @Override
    public void work(EventSource es) {
        ProcessTask task = es.getEventData(ProcessTask.class);
        TmnlInfo tmnlInfo = task.getTmnlInfo();
        TaskInfo taskInfo = task.getTaskInfo();
        DirectiveTransModel model = taskInfo.getTransModel();
        PrtlTypeEnum prtlType = model.getProtocolType();
        log.debug("[核心]收到终端[{}]的任务[{}]规约类型为[{}]", taskInfo.getDevSn(), taskInfo.getNId(), prtlType);
        // Reassigned on every call from SpringContextUtil by bean name, so the lines below use
        // what it returns.
        protocolService = (ProtocolService) SpringContextUtil.getBean("protocolService", protocolService);
        try {
            IProtocol iProtocol = protocolService.getProtocolPlugin(prtlType);
            if (iProtocol == null) {
                throw new CheckException("规约插件初始化失败");
            } else {
                ProcessTask recTask = iProtocol.encode(task);
                TmnlInfo recTmnlInfo = recTask.getTmnlInfo();

                tmnlInfoRepository = (TmnlInfoRepository) SpringContextUtil.getBean("tmnlInfoRepository", tmnlInfoRepository);
                TmnlInfo tmnlInfoInRedis = null;

                // The record is loaded only if the terminal or some meter differs after encoding,
                // and it is saved once below. For example, if only the terminal parameters differ,
                // it is loaded here and no further load happens in the loop.
                boolean isTmnlSame = CompareUtil.compareMap(
                        tmnlInfo.getProtocolParams(),
                        recTmnlInfo.getProtocolParams()
                );
                if (!isTmnlSame) {
                    // Optional.get throws NoSuchElementException when no record exists, which the
                    // catch turns into step 238.
                    tmnlInfoInRedis = tmnlInfoRepository.findById(tmnlInfo.getDevSn()).get();
                    tmnlInfoInRedis.setProtocolParams(recTmnlInfo.getProtocolParams());
                }
                boolean isMeterSame = true;
                // Only meters already in the original terminal's map are compared and written
                // back.
                for (String meterSn : tmnlInfo.getMeterDocMap().keySet()) {
                    boolean meterSame = CompareUtil.compareMap(
                            tmnlInfo.getMeterDocMap().get(meterSn).getProtocolParams(),
                            recTmnlInfo.getMeterDocMap().get(meterSn).getProtocolParams()
                    );
                    if (!meterSame){
                        isMeterSame = false;
                        if (tmnlInfoInRedis == null) {
                            tmnlInfoInRedis =tmnlInfoRepository.findById(tmnlInfo.getDevSn()).get();
                        }
                        tmnlInfoInRedis.getMeterDocMap().get(meterSn).setProtocolParams(
                                recTmnlInfo.getMeterDocMap().get(meterSn).getProtocolParams()
                        );
                    }
                }
                if (!isTmnlSame || !isMeterSame) {
                    tmnlInfoRepository.save(tmnlInfoInRedis);
                }

                SiteInfo.tasks.put(taskInfo.getNId(), recTask);
                log.debug("[核心]返回的结果为[{}]", JSON.toJSONString(recTask));
                // From here the step checks and next see the encoded task; if anything above
                // throws, the catch marks the original task instead.
                task = recTask;
                taskInfo = task.getTaskInfo();
                model = taskInfo.getTransModel();
            }
        } catch (Exception e) {
            // 238 is the failure code checked below, so any exception here ends the task.
            task.setStep(238);
            model.setErrorCode(String.format("IP0001规约插件[%s]异常", prtlType));
            log.error("[核心]终端[{}]的任务[{}]规约类型为[{}]调用失败,失败原因:",
                    taskInfo.getDevSn(),
                    taskInfo.getNId(),
                    prtlType, e
            );
        }
        // 步骤码: 238 失败, 255 完成, 其余为中间态
        if (task.getStep() == 238) {
            log.error("[核心]终端[{}]的任务[{}]规约类型为[{}]调用编码失败,任务结束",
                    taskInfo.getDevSn(),
                    taskInfo.getNId(),
                    prtlType);
            // For example, serial number 3 of total 3 gives isLast true, and 2 of 3 gives false.
            model.setIsLast(taskInfo.getSerialNo() == taskInfo.getTotalNum());
            model.setResult(false);
            EventSource esNext = new EventSource(EventType.TASK_RESP);
            esNext.putEventData(task);
            EventLsnrManager.onEvent(esNext);
            // Returning skips next, so nothing further in the chain runs for a failed encode.
            return;
        } else if (task.getStep() == 255) {
            log.debug("[核心]终端[{}]的任务[{}]规约类型为[{}]调用成功,下发完成后任务结束", taskInfo.getDevSn(), taskInfo.getNId(), prtlType);
            model.setIsLast(taskInfo.getSerialNo() == taskInfo.getTotalNum());
            model.setResult(true);
            // Unlike failure, step 255 continues to next after the response, so the encoded task
            // is still handed on.
            EventSource esNext = new EventSource(EventType.TASK_RESP);
            esNext.putEventData(task);
            EventLsnrManager.onEvent(esNext);
        } else {
            // Intermediate steps raise no event here and only continue to next.
            log.debug("[核心]终端[{}]的任务[{}]规约类型为[{}]调用成功,结果为中间态[{}]", taskInfo.getDevSn(), taskInfo.getNId(), prtlType, Integer.toHexString(task.getStep()));
        }
        if (next != null) {
            // Overwrites the "object" entry so next receives the encoded task rather than the
            // received one.
            es.putEventData(task);
            next.work(es);
        }
    }
}
