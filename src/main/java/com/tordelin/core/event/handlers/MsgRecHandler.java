/*
 * Handles an uplink message for a task. The task's protocol plugin decodes it, and any protocol
 * parameters that decoding changed for the terminal or its meters are written back to the stored
 * terminal record. The decoded task then replaces the entry in SiteInfo.tasks. The resulting step
 * code decides what follows: failure or completion emits a TASK_RESP event, and an intermediate
 * step re-raises TASK_RECV. Except on failure, the decoded task is put back into the same
 * EventSource and passed to next.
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

public class MsgRecHandler extends EventProcess {
    private static final Logger log = LoggerFactory.getLogger(MsgRecHandler.class);

    @Autowired
    private ProtocolService protocolService;

    @Autowired
    private TmnlInfoRepository tmnlInfoRepository;

    @Override
    public void work(EventSource es) {
        ProcessTask task = es.getEventData(ProcessTask.class);
        TaskInfo taskInfo = task.getTaskInfo();
        DirectiveTransModel model = taskInfo.getTransModel();
        TmnlInfo tmnlInfo = task.getTmnlInfo();
        PrtlTypeEnum prtlType = model.getProtocolType();

        log.debug("[核心]终端[{}]的任务[{}]收到上行返回报文,规约类型为[{}],即将调用规约插件", taskInfo.getDevSn(), taskInfo.getNId(),
                prtlType);
        // Reassigned on every call from SpringContextUtil by bean name, so later lines use what it
        // returns rather than only the injected field.
        protocolService = (ProtocolService) SpringContextUtil.getBean("protocolService", protocolService);
        try {
            IProtocol iProtocol = protocolService.getProtocolPlugin(prtlType);
            // A null plugin becomes a CheckException, so it takes the same failure path as a
            // plugin that throws.
            if (iProtocol == null) {
                throw new CheckException("规约插件初始化失败");
            } else {
                ProcessTask recTask = iProtocol.decode(task);

                TmnlInfo recTmnlInfo = recTask.getTmnlInfo();
                tmnlInfoRepository = (TmnlInfoRepository) SpringContextUtil.getBean("tmnlInfoRepository", tmnlInfoRepository);
                TmnlInfo tmnlInfoInRedis = null;

                // Parameters are compared before and after decoding, and the stored record is
                // loaded at most once, only when something differs. For example, if only meter M1
                // changes, the record is loaded inside the loop, M1's parameters are replaced, and
                // it is saved once below.
                boolean isTmnlSame = CompareUtil.compareMap(
                        tmnlInfo.getProtocolParams(),
                        recTmnlInfo.getProtocolParams()
                );
                if (!isTmnlSame) {
                    // Optional.get throws NoSuchElementException when no record exists for the
                    // device, and the catch below turns that into step 238.
                    tmnlInfoInRedis = tmnlInfoRepository.findById(tmnlInfo.getDevSn()).get();
                    tmnlInfoInRedis.setProtocolParams(recTmnlInfo.getProtocolParams());
                }
                boolean isMeterSame = true;
                // Only meters in the original terminal's map are compared, so meters present only
                // in the decoded result are not written back.
                for (String meterSn : tmnlInfo.getMeterDocMap().keySet()) {
                    boolean meterSame = CompareUtil.compareMap(
                            tmnlInfo.getMeterDocMap().get(meterSn).getProtocolParams(),
                            recTmnlInfo.getMeterDocMap().get(meterSn).getProtocolParams()
                    );
                    if (!meterSame) {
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
                // From here the step checks read the plugin's result; if anything above throws
                // first, the catch marks the original task instead.
                task = recTask;
                taskInfo = task.getTaskInfo();
                model = taskInfo.getTransModel();
            }
        } catch (Exception e) {
            // 238 is the failure code tested below, so any exception ends the task with an error
            // response.
            task.setStep(238);
            model.setErrorCode(String.format("IP0001规约插件[%s]异常", prtlType));
            log.error("[核心]终端[{}]的任务[{}]规约类型为[{}]调用失败,失败原因:", taskInfo.getDevSn(), taskInfo.getNId(), prtlType, e);
        }
        // 步骤码: 238 失败, 255 完成, 254 完成但有后续帧, 其余为中间态
        if (task.getStep() == 238) {
            log.error("[核心]终端[{}]的任务[{}]规约类型为[{}]调用解码失败,任务结束", taskInfo.getDevSn(), taskInfo.getNId(), prtlType);
            // isLast is set true only for the final part, whose serial number equals the total.
            model.setIsLast(taskInfo.getSerialNo() == taskInfo.getTotalNum());
            model.setResult(false);
            // Failure emits TASK_RESP with result false and returns, so next is not called for
            // this task.
            EventSource esNext = new EventSource(EventType.TASK_RESP);
            esNext.putEventData(task);
            EventLsnrManager.onEvent(esNext);
            return;
        } else if (task.getStep() == 255) {
            log.debug("[核心]终端[{}]的任务[{}]规约类型为[{}]调用解码成功", taskInfo.getDevSn(), taskInfo.getNId(), prtlType);
            model.setIsLast(taskInfo.getSerialNo() == taskInfo.getTotalNum());
            model.setResult(true);
            EventSource esNext = new EventSource(EventType.TASK_RESP);
            esNext.putEventData(task);
            EventLsnrManager.onEvent(esNext);
        } else if (task.getStep() == 254) {
            log.debug("[核心]终端[{}]的任务[{}]规约类型为[{}]调用解码成功,但有后续帧", taskInfo.getDevSn(), taskInfo.getNId(), prtlType);
            // 254 means more frames follow, so this response is never marked last, whatever the
            // serial number.
            model.setIsLast(false);
            model.setResult(true);
            EventSource esNext = new EventSource(EventType.TASK_RESP);
            esNext.putEventData(task);
            EventLsnrManager.onEvent(esNext);
        } else {
            // The step is logged in hex; for example, step 16 appears as 10.
            log.debug("[核心]终端[{}]的任务[{}]规约类型为[{}]调用解码成功,但为中间态[{}],任务需要重新进入调度",
                    taskInfo.getDevSn(), taskInfo.getNId(), prtlType, Integer.toHexString(task.getStep()));
            // Intermediate steps send the task back as TASK_RECV so it is encoded and dispatched
            // again.
            EventSource esNext = new EventSource(EventType.TASK_RECV);
            esNext.putEventData(task);
            EventLsnrManager.onEvent(esNext);
        }


        if (next != null) {
            // Overwrites the "object" entry so next receives the decoded task, not the one the
            // event arrived with.
            es.putEventData(task);
            next.work(es);
        }
    }
}
