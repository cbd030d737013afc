/*
 * End-to-end tests of the task path. A task saved to the task repository is started, encoded by
 * the protocol plug-in for its terminal's protocol type, and sent on "DownMsg". Frames that arrive
 * on "UpMsg" are decoded, and results go out on "TaskResp" and, for finished tasks, also on
 * "DataOut". Some tests call single stages directly: EventLsnrManager with a TASK_RESP event,
 * MsgRecHandler with a MSG_RECV event, and UpMsgTopicCons.receive with a batch of records.
 * STEP_PLUGIN is put into SiteInfo.protocolPlugin for PRTL_Gx_Jc so that decode returns whatever
 * step the test chooses. It and the tests share static state through decodedStep, encodedMeters
 * and the SiteInfo maps.
 */
package com.tordelin.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tordelin.core.event.EventSource;
import com.tordelin.core.event.EventType;
import com.tordelin.core.event.handlers.MsgRecHandler;
import com.tordelin.core.event.listener.EventLsnrManager;
import com.tordelin.core.kafka.UpMsgTopicCons;
import com.tordelin.model.archives.MeterInfo;
import com.tordelin.model.archives.PrtlTypeEnum;
import com.tordelin.model.archives.TmnlInfo;
import com.tordelin.model.comm.ProtocolModel;
import com.tordelin.model.comm.ProtocolType;
import com.tordelin.model.task.CmdTypeEnum;
import com.tordelin.model.task.internal.ProcessTask;
import com.tordelin.model.task.internal.TaskInfo;
import com.tordelin.protocol.IProtocol;
import com.tordelin.utils.AllocateCaUtil;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ProtocolFlowTest extends CoreTestBase {

    /**
     * Saving the task is all it takes to start the flow; the tests only watch the topics
     * afterwards.
     */
    private TmnlInfo startTask(String devSn, String sa, PrtlTypeEnum type) throws Exception {
        TmnlInfo tmnl = save(tmnl(devSn, sa, 40, type));
        taskInfoRepository.save(task(devSn + "-a", tmnl, 1));
        return tmnl;
    }

    @Autowired
    private UpMsgTopicCons upMsgTopicCons;

    /**
     * Builds the up-link JSON the UpMsg consumer reads. stationAddr carries the CA a task was
     * encoded with, which lets a frame be matched to its task.
     */
    private String upJson(String sa, int stationAddr, ProtocolType type, byte[] frame) {
        ProtocolModel model = new ProtocolModel();
        model.setTmnlAddr(sa);
        model.setStationAddr(stationAddr);
        model.setProtocolType(type);
        model.setMessages(frame);
        return JSON.toJSONString(model);
    }

    private void upFrame(String sa, int stationAddr, ProtocolType type, byte[] frame) {
        kafkaTemplate.send("UpMsg", sa, upJson(sa, stationAddr, type, frame));
    }

    @Test
    void startedTaskIsEncodedOverDubboAndSent() throws Exception {
        startTask("PF-1", "PF000001", PrtlTypeEnum.PRTL_376);
        // get(0) takes the first DownMsg record for this terminal address.
        JSONObject frame = read("DownMsg", "PF000001", 30000).get(0);
        assertThat(frame.getString("tmnlIp")).isEqualTo("127.0.0.1");
        assertThat(frame.getString("protocolType")).isEqualTo("Dl376_1");
        // The two leading spaces are placeholders. They are overwritten with the CA byte and the
        // sequence byte, leaving the UTF-8 bytes of the business object's serial "M-PF-1", in the
        // order ProtocolStandIn.encode writes them.
        byte[] expected = ("  M-PF-1").getBytes(StandardCharsets.UTF_8);
        expected[0] = (byte) AllocateCaUtil.getCa("PF-1");
        // Encode adds one to the stored sequence before writing it, so a first frame carrying 6
        // means the terminal held 5 before.
        expected[1] = 6;
        assertThat(frame.getBytes("messages")).isEqualTo(expected);
        // the plug-in's new sequence number is written back to the terminal
        assertThat(tmnlInfoRepository.findById("PF-1").get().getProtocolParams()).containsEntry("seq", "6");
    }

    @Test
    void answerFrameCompletesTheTask() throws Exception {
        startTask("PF-2", "PF000002", PrtlTypeEnum.PRTL_698);
        // Wait for the downlink, so that the task has been sent before its answer arrives.
        read("DownMsg", "PF000002", 30000);
        // Passing the task's CA as stationAddr ties this frame to PF-2's task.
        upFrame("PF000002", AllocateCaUtil.getCa("PF-2"), ProtocolType.Dl698_45, new byte[] {0x0A, 0x0B});
        await(() -> !taskInfoRepository.existsById("PF-2-a"));
        // "0A0B" is the hex text the decode writes into the first business object's data items for
        // the two received bytes.
        JSONObject reply = read("TaskResp", "PF-2", 30000).get(0);
        assertThat(reply.getBoolean("result")).isTrue();
        assertThat(reply.getJSONArray("businessObjectList").getJSONObject(0).getJSONArray("dataItemList").getJSONObject(0)
                .getString("frame")).isEqualTo("0A0B");
    }

    @Test
    void finishedTaskIsDroppedAndAnswered() throws Exception {
        // Builds a finished task by hand: its result is true and its one data item is a JSON
        // string holding an escaped quote. It is then registered as running in SiteInfo.tasks and
        // answered through a TASK_RESP event.
        TaskInfo taskInfo = task("PF-3-a", tmnl("PF-3", "PF000003", 40, PrtlTypeEnum.PRTL_376), 1);
        taskInfo.getTransModel().setResult(true);
        taskInfo.getTransModel().getBusinessObjectList().get(0).setDataItemList(List.of("{\"energy\":12.5,\"unit\":\"k\\\"Wh\"}"));
        taskInfoRepository.save(taskInfo);
        ProcessTask task = new ProcessTask();
        task.setTaskInfo(taskInfo);
        // 255 is the step the decode and the empty-task encode set once a task is done.
        task.setStep(255);
        SiteInfo.tasks.put("PF-3-a", task);
        EventSource es = new EventSource(EventType.TASK_RESP);
        es.putEventData(task);
        EventLsnrManager.onEvent(es);

        // Both topics must carry the data item as a parsed JSON object whose fields can be read,
        // not as a quoted string.
        for (String topic : new String[] {"TaskResp", "DataOut"}) {
            JSONObject reply = read(topic, "PF-3", 30000).get(0);
            assertThat(reply.getJSONArray("businessObjectList").getJSONObject(0).getJSONArray("dataItemList").getJSONObject(0)
                    .getBigDecimal("energy")).isEqualByComparingTo("12.5");
            // a quote inside a string value keeps its escape
            assertThat(reply.getJSONArray("businessObjectList").getJSONObject(0).getJSONArray("dataItemList").getJSONObject(0)
                    .getString("unit")).isEqualTo("k\"Wh");
        }
        // Once answered, the task is gone from both the repository and the map of running tasks.
        assertThat(taskInfoRepository.existsById("PF-3-a")).isFalse();
        assertThat(SiteInfo.tasks).doesNotContainKey("PF-3-a");
    }

    @Test
    void encodeEndStatesAreAnsweredAsTheLastPart() throws Exception {
        startTask("PF-4", "PF000004", PrtlTypeEnum.PRTL_DlSouth);
        JSONObject reply = read("TaskResp", "PF-4", 30000).get(0);
        assertThat(reply.getBoolean("result")).isFalse();
        assertThat(reply.getString("errorCode")).startsWith("IP0001");
        assertThat(reply.getBoolean("isLast")).isTrue();

        // a task with nothing to send is finished by the plug-in's encode at once
        TaskInfo empty = task("PF-5-a", save(tmnl("PF-5", "PF000005", 40, PrtlTypeEnum.PRTL_376)), 1);
        // Encode sets step 255 at once when there are no business objects, so no frame is sent and
        // the answer is a success marked as last.
        empty.getTransModel().getBusinessObjectList().clear();
        taskInfoRepository.save(empty);
        JSONObject done = read("TaskResp", "PF-5", 30000).get(0);
        assertThat(done.getBoolean("result")).isTrue();
        assertThat(done.getBoolean("isLast")).isTrue();
    }

    /**
     * Static because the static STEP_PLUGIN reads it in decode; the decode helper sets it just
     * before each synchronous handler call.
     */
    private static int decodedStep;

    /**
     * The meters of the archive each task was encoded with, by task id.
     */
    private static final Map<String, Set<String>> encodedMeters = new ConcurrentHashMap<>();

    /**
     * A plug-in whose decode answers with decodedStep and a changed meter parameter, on a copy as
     * Dubbo hands it back.
     */
    private static final IProtocol STEP_PLUGIN = new IProtocol() {
        @Override
        public ProcessTask encode(ProcessTask task) {
            // Records the meter keys of the archive this task was encoded with, under the task id,
            // so a test can check which meters each task saw.
            encodedMeters.put(task.getTaskInfo().getNId(), Set.copyOf(task.getTmnlInfo().getMeterDocMap().keySet()));
            task.getSendMsgList().add(new byte[] {1});
            // Step 1 is an in-between step: one frame has been queued and an answer is awaited.
            task.setStep(1);
            return task;
        }

        @Override
        public ProcessTask decode(ProcessTask task) {
            // Works on a clone, the way a remote call returns a separate object. The rate change
            // and the step therefore exist only on the returned task, so they are seen only if the
            // handler takes its results from that copy.
            ProcessTask copy = SerializationUtils.clone(task);
            copy.getTmnlInfo().getMeterDocMap().values().forEach(meter -> meter.getProtocolParams().put("rate", "2"));
            copy.setStep(decodedStep);
            return copy;
        }
    };

    /**
     * Terminal devSn with address "S" + devSn on PRTL_Gx_Jc, and a task "<devSn>-a" holding one
     * received frame, handed synchronously to MsgRecHandler.
     */
    private void decode(String devSn, int step) throws Exception {
        TmnlInfo tmnl = save(tmnl(devSn, "S" + devSn, 41, PrtlTypeEnum.PRTL_Gx_Jc));
        TaskInfo taskInfo = task(devSn + "-a", tmnl, 1);
        // already started as far as the inspector knows, so it leaves the task alone
        taskInfo.setStartTime(LocalDateTime.now());
        taskInfoRepository.save(taskInfo);
        ProcessTask task = new ProcessTask();
        task.setTaskInfo(taskInfo);
        task.setTmnlInfo(tmnl);
        task.getRecvMsgList().add(new byte[] {2});
        decodedStep = step;
        EventSource es = new EventSource(EventType.MSG_RECV);
        es.putEventData(task);
        new MsgRecHandler().work(es);
    }

    @Test
    void msgRecHandlerRoutesByStep() throws Exception {
        // Replaces whatever plug-in was registered for PRTL_Gx_Jc.
        SiteInfo.protocolPlugin.put(PrtlTypeEnum.PRTL_Gx_Jc, STEP_PLUGIN);
        decode("ST-238", 238);
        decode("ST-255", 255);
        decode("ST-254", 254);
        decode("ST-1", 1);

        // Step 238 is answered as a failure; 255 as a success and the last part; 254 as a part
        // that is not the last, and its task is kept; step 1 is encoded again.
        assertThat(read("TaskResp", "ST-238", 30000).get(0).getBoolean("result")).isFalse();
        JSONObject done = read("TaskResp", "ST-255", 30000).get(0);
        assertThat(done.getBoolean("result")).isTrue();
        assertThat(done.getBoolean("isLast")).isTrue();
        JSONObject more = read("TaskResp", "ST-254", 30000).get(0);
        assertThat(more.getBoolean("isLast")).isFalse();
        await(() -> !taskInfoRepository.existsById("ST-238-a") && !taskInfoRepository.existsById("ST-255-a"));
        assertThat(taskInfoRepository.existsById("ST-254-a")).isTrue();
        // an in-between step sends the task round again: encoded and sent
        assertThat(read("DownMsg", "SST-1", 30000)).isNotEmpty();
        assertThat(read("TaskResp", "ST-1", 2000)).isEmpty();
        // the changed meter parameter is written back
        assertThat(tmnlInfoRepository.findById("ST-255").get().getMeterDocMap().get("M-ST-255").getProtocolParams())
                .containsEntry("rate", "2");
    }

    @Test
    void tasksStartedInOneRoundKeepTheirOwnMeters() throws Exception {
        SiteInfo.protocolPlugin.put(PrtlTypeEnum.PRTL_Gx_Jc, STEP_PLUGIN);
        TmnlInfo tmnl = tmnl("AR-1", "AR000001", 42, PrtlTypeEnum.PRTL_Gx_Jc);
        // A concurrency of 2 lets both tasks start in the same round; the second meter, M-AR-2,
        // has index 2.
        tmnl.setConcurrenceNum(2);
        MeterInfo meter = new MeterInfo();
        meter.setMpIndex(2);
        tmnl.getMeterDocMap().put("M-AR-2", meter);
        tmnl.getMeterSnMap().put("2", "M-AR-2");
        save(tmnl);
        TaskInfo first = task("AR-1-a", tmnl, 1);
        TaskInfo second = task("AR-1-b", tmnl, 1);
        // The second task's object points at M-AR-2; the first keeps its default target, which the
        // assertion shows is M-AR-1.
        second.getTransModel().getBusinessObjectList().get(0).setDevSn("M-AR-2");
        first.setCmdType(CmdTypeEnum.PROXY_TRANS_READ_DATA);
        second.setCmdType(CmdTypeEnum.PROXY_TRANS_READ_DATA);
        taskInfoRepository.saveAll(List.of(first, second));

        await(() -> encodedMeters.containsKey("AR-1-a") && encodedMeters.containsKey("AR-1-b"));
        // Each task must be encoded with an archive holding only its own meter, not both.
        assertThat(encodedMeters.get("AR-1-a")).containsExactly("M-AR-1");
        assertThat(encodedMeters.get("AR-1-b")).containsExactly("M-AR-2");
    }

    @Test
    void unmatchedFramesAreForwardedOnlyBy376Rules() throws Exception {
        for (String sa : new String[] {"RP000001", "RP000002", "RP000003", "RP000004", "RP000005"}) {
            // RP000009 is left out of this set.
            SiteInfo.tmnlAddrSet.add(sa);
        }
        // Two 13-byte frames that differ only in their last byte, 12 or 5.
        byte[] called = new byte[13];
        called[12] = 12;
        byte[] other = new byte[13];
        other[12] = 5;
        // Forwarded: RP000001 (station 0, Dl376_1) and RP000002 (station 9, Dl376_1_09, last byte
        // 12). Dropped: RP000003 (station 9, Dl376_1, last byte 5), RP000004 (Dl698_45) and
        // RP000009 (address not in the set).
        upFrame("RP000001", 0, ProtocolType.Dl376_1, other);
        upFrame("RP000002", 9, ProtocolType.Dl376_1_09, called);
        upFrame("RP000003", 9, ProtocolType.Dl376_1, other);
        upFrame("RP000004", 0, ProtocolType.Dl698_45, other);
        upFrame("RP000009", 0, ProtocolType.Dl376_1, other);

        assertThat(read("Report376", "RP000001", 30000)).isNotEmpty();
        assertThat(read("Report376", "RP000002", 30000)).isNotEmpty();
        for (String dropped : new String[] {"RP000003", "RP000004", "RP000009"}) {
            assertThat(read("Report376", dropped, 2000)).isEmpty();
        }

        // a record without a value is logged, and the rest of its batch is still handled
        upMsgTopicCons.receive(List.of(new ConsumerRecord<>("UpMsg", 0, 0, "RP000005", null),
                new ConsumerRecord<>("UpMsg", 0, 1, "RP000005", upJson("RP000005", 0, ProtocolType.Dl376_1, other))));
        assertThat(read("Report376", "RP000005", 30000)).isNotEmpty();
    }
}
