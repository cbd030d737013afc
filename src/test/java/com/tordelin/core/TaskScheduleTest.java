/*
 * Tests of the task inspector. A ready task gets a saved start time and is registered in
 * SiteInfo.tasks. A task that is expired, whose terminal is offline or upgrading, or that has
 * waited too long for a reply is answered with a failure and removed. A terminal's normal tasks
 * run one at a time, in the order set by the task helper's third argument. Everything happens
 * asynchronously, so the tests poll repositories and topics.
 */
package com.tordelin.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.tordelin.model.archives.PrtlTypeEnum;
import com.tordelin.model.archives.TmnlInfo;
import com.tordelin.model.task.internal.TaskInfo;

import java.time.LocalDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TaskScheduleTest extends CoreTestBase {

    /**
     * Null both when the task is gone and when it has not started yet.
     */
    private LocalDateTime startTime(String nId) {
        return taskInfoRepository.findById(nId).map(TaskInfo::getStartTime).orElse(null);
    }

    @Test
    void inspectorStartsAReadyTask() throws Exception {
        TmnlInfo tmnl = save(tmnl("TS-1", "TS000001", 30, PrtlTypeEnum.PRTL_376));
        taskInfoRepository.save(task("TS-1-a", tmnl, 1));
        // the start time is saved before the task is registered as running
        await(() -> startTime("TS-1-a") != null && SiteInfo.tasks.containsKey("TS-1-a"));
    }

    @Test
    void inspectorFailsTasksThatCannotRun() throws Exception {
        TaskInfo expired = task("TS-2-a", save(tmnl("TS-2", "TS000002", 31, PrtlTypeEnum.PRTL_376)), 1);
        // Expired one second ago, so the inspector must fail it instead of starting it.
        expired.getTransModel().setExpireTime(LocalDateTime.now().minusSeconds(1));
        TmnlInfo offline = tmnl("TS-3", "TS000003", 31, PrtlTypeEnum.PRTL_376);
        offline.setOnline(false);
        TmnlInfo upgrading = tmnl("TS-4", "TS000004", 31, PrtlTypeEnum.PRTL_376);
        upgrading.setInUpgrade(true);
        TaskInfo timedOut = task("TS-5-a", save(tmnl("TS-5", "TS000005", 31, PrtlTypeEnum.PRTL_376)), 1);
        // Started 61 seconds ago with no answer, and answered with ET002 for a reply timeout.
        timedOut.setStartTime(LocalDateTime.now().minusSeconds(61));
        taskInfoRepository.save(expired);
        taskInfoRepository.save(task("TS-3-a", save(offline), 1));
        taskInfoRepository.save(task("TS-4-a", save(upgrading), 1));
        taskInfoRepository.save(timedOut);

        // Keyed by devSn, which is the key of the reply records. startsWith allows text after each
        // code.
        Map<String, String> errors = Map.of("TS-2", "ET002任务执行时间超期", "TS-3", "EL001", "TS-4", "EL004", "TS-5", "ET002终端回复超时");
        for (Map.Entry<String, String> error : errors.entrySet()) {
            JSONObject reply = read("TaskResp", error.getKey(), 30000).get(0);
            assertThat(reply.getString("errorCode")).startsWith(error.getValue());
            assertThat(reply.getBoolean("result")).isFalse();
            // the only part of its directive is the last
            assertThat(reply.getBoolean("isLast")).isTrue();
            await(() -> !taskInfoRepository.existsById(error.getKey() + "-a"));
        }
    }

    @Test
    void normalTasksRunOneAtATimeByPriority() throws Exception {
        TmnlInfo tmnl = save(tmnl("TS-6", "TS000006", 32, PrtlTypeEnum.PRTL_376));
        TaskInfo first = task("TS-6-b", tmnl, 1);
        // A one-unit comm timeout makes the running task time out soon, which frees the terminal
        // for the next one.
        first.getTransModel().setCommTimeout(1);
        // Saved first, yet the task built with 1 starts first, so the helper's third argument
        // decides the order, not the save order.
        taskInfoRepository.save(task("TS-6-a", tmnl, 2));
        taskInfoRepository.save(first);
        await(() -> startTime("TS-6-b") != null);
        // Only one normal task runs per terminal, so the second has not started yet.
        assertThat(startTime("TS-6-a")).isNull();
        // the first times out and is failed, then the second starts
        await(() -> startTime("TS-6-a") != null && !taskInfoRepository.existsById("TS-6-b"));
    }
}
