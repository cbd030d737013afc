/*
 * Base for tests that share one running program. A static block starts the servers and sets their
 * addresses as system properties before Spring builds the context. The helpers build and store
 * terminals and tasks, wait on conditions and read Kafka topics. Subclasses with no extra
 * configuration share one cached Spring context, so state written by one test class can be seen by
 * the next.
 */
package com.tordelin.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tordelin.core.redis.TaskInfoRepository;
import com.tordelin.core.redis.TmnlInfoRepository;
import com.tordelin.core.redis.TmnlLinkInfoRepository;
import com.tordelin.model.archives.MeterInfo;
import com.tordelin.model.archives.PrtlTypeEnum;
import com.tordelin.model.archives.TmnlInfo;
import com.tordelin.model.link.LinkTypeEnum;
import com.tordelin.model.link.TmnlLinkInfo;
import com.tordelin.model.task.BusinessObject;
import com.tordelin.model.task.CmdTypeEnum;
import com.tordelin.model.task.DirectiveTransModel;
import com.tordelin.model.task.ProductCodeEnum;
import com.tordelin.model.task.internal.TaskInfo;
import com.tordelin.stubs.ProtocolStandIn;
import com.tordelin.stubs.StubServers;

import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * One running program for all job tests: ZooKeeper, Kafka and Redis on free ports, and the protocol
 * plug-in stand-in exported over Dubbo for every type but PRTL_DlSouth (no provider) and PRTL_Gx_Jc
 * (left to a test's own plug-in).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.kafka.consumer.auto-offset-reset=earliest")
public abstract class CoreTestBase {

    /**
     * Set once in the static block; read also uses it for the consumer settings.
     */
    protected static final EmbeddedKafkaBroker broker;

    static {
        // Binding port 0 lets the system choose a free port for Redis.
        try (ServerSocket socket = new ServerSocket(0)) {
            int redisPort = socket.getLocalPort();
            // Closed before the servers start, so Redis can bind the same port.
            socket.close();
            // Returns the embedded Kafka broker, which also gives the ZooKeeper address.
            broker = StubServers.start(0, 0, redisPort);
            // Spring reads this port for its Redis connection.
            System.setProperty("spring.redis.port", Integer.toString(redisPort));
        } catch (Exception e) {
            // Any start failure fails class loading, so no test in the subclasses runs.
            throw new IllegalStateException(e);
        }
        // Static initialisation runs before SpringBootTest builds the context, so CuratorConfig
        // and the Kafka auto-configuration see these addresses.
        System.setProperty("zookeeper.bootstrap-servers", broker.getZookeeperConnectionString());
        System.setProperty("spring.kafka.bootstrap-servers", broker.getBrokersAsString());
        // Plug-ins are registered for three types, through the same ZooKeeper the program uses.
        ProtocolStandIn.export(broker.getZookeeperConnectionString(),
                PrtlTypeEnum.PRTL_376, PrtlTypeEnum.PRTL_698, PrtlTypeEnum.PRTL_Gx_Fk);
    }

    /**
     * These beans come from the shared context, which is built after the static block has set
     * their addresses.
     */
    @Autowired
    protected TmnlInfoRepository tmnlInfoRepository;

    @Autowired
    protected TaskInfoRepository taskInfoRepository;

    @Autowired
    protected TmnlLinkInfoRepository linkRepository;

    @Autowired
    protected KafkaTemplate<String, String> kafkaTemplate;

    /**
     * Stores the terminal; an online one with a fresh heartbeat, so that the link check keeps it
     * online, an offline one with no link, so that it stays offline.
     */
    protected TmnlInfo save(TmnlInfo tmnl) {
        // The link record is written before the terminal; deleting by sa removes any link that an
        // earlier test left for an offline terminal.
        if (tmnl.isOnline()) {
            TmnlLinkInfo link = new TmnlLinkInfo(tmnl.getSa());
            link.setLinkType(LinkTypeEnum.HEARTBEAT);
            link.setCommTime(LocalDateTime.now());
            linkRepository.save(link);
        } else {
            linkRepository.deleteById(tmnl.getSa());
        }
        return tmnlInfoRepository.save(tmnl);
    }

    /**
     * An online terminal in the given slot with one meter, M-devSn at measuring point 1.
     */
    protected TmnlInfo tmnl(String devSn, String sa, int slot, PrtlTypeEnum type) {
        TmnlInfo tmnl = new TmnlInfo();
        tmnl.setDevSn(devSn);
        tmnl.setSa(sa);
        tmnl.setSlot(slot);
        tmnl.setPrtlType(type);
        tmnl.setTmnlIp("127.0.0.1");
        tmnl.setTmnlPort(5000);
        tmnl.setOnline(true);
        tmnl.setConcurrenceNum(1);
        // Copied into a HashMap because Map.of is unmodifiable, so the stored parameters can be
        // changed.
        tmnl.setProtocolParams(new HashMap<>(Map.of("seq", "5")));
        MeterInfo meter = new MeterInfo();
        meter.setMeterAddr("A-" + devSn);
        meter.setMpIndex(1);
        meter.setProtocolParams(new HashMap<>(Map.of("rate", "1")));
        // For devSn CL-1 this gives meter M-CL-1 at address A-CL-1, mapped from measuring point 1.
        tmnl.getMeterDocMap().put("M-" + devSn, meter);
        tmnl.getMeterSnMap().put("1", "M-" + devSn);
        return tmnl;
    }

    /**
     * A normal task reading the terminal's meter, expiring in an hour, answered on the reply topic.
     */
    protected TaskInfo task(String nId, TmnlInfo tmnl, int priority) {
        BusinessObject object = new BusinessObject();
        object.setProductCode(ProductCodeEnum.METER);
        object.setDevSn("M-" + tmnl.getDevSn());
        DirectiveTransModel model = new DirectiveTransModel();
        model.setDevSn(tmnl.getDevSn());
        model.setProtocolType(tmnl.getPrtlType());
        // Expires an hour from now and gives the terminal 60 seconds to answer.
        model.setExpireTime(LocalDateTime.now().plusHours(1));
        model.setCommTimeout(60);
        model.setNeedResponse(true);
        // Wrapped in an ArrayList because List.of alone is unmodifiable.
        model.setBusinessObjectList(new ArrayList<>(List.of(object)));
        TaskInfo task = new TaskInfo();
        task.setNId(nId);
        task.setDevSn(tmnl.getDevSn());
        // The slot is copied from the terminal, so the task goes to whichever node holds that
        // terminal's slot.
        task.setSlot(tmnl.getSlot());
        task.setCmdType(CmdTypeEnum.READ_DATA);
        task.setPriority(priority);
        task.setSerialNo(1);
        task.setTotalNum(1);
        task.setReceiveTime(LocalDateTime.now());
        task.setTransModel(model);
        return task;
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 200 ms for up to 30 s; the condition is tried before each sleep, so a true
        // one returns at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError makes the test fail instead of hanging.
                throw new AssertionError("condition not met in 30 s");
            }
            Thread.sleep(200);
        }
    }

    /**
     * The JSON values of a topic's records with this key: all that arrived until the first one did
     * and the topic went quiet, or none after waitMillis.
     */
    protected static List<JSONObject> read(String topic, String key, long waitMillis) {
        // A new random group on each call has no committed offsets, so with earliest reset every
        // call reads the topic from its start; the false turns off auto-commit.
        Map<String, Object> props = KafkaTestUtils.consumerProps(UUID.randomUUID().toString(), "false", broker);
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        List<JSONObject> found = new ArrayList<>();
        try (Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<>(props,
                new StringDeserializer(), new StringDeserializer()).createConsumer()) {
            consumer.subscribe(List.of(topic));
            long end = System.currentTimeMillis() + waitMillis;
            // The limit is checked only between polls, so a call can run up to one poll past
            // waitMillis.
            while (System.currentTimeMillis() < end) {
                int before = found.size();
                // Records with other keys or no key are skipped.
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    if (key.equals(record.key())) {
                        found.add(JSON.parseObject(record.value()));
                    }
                }
                // Stops after the first poll that adds nothing once something was found; for
                // example, records spread over two polls end the loop after the quiet third poll.
                if (!found.isEmpty() && found.size() == before) {
                    break;
                }
            }
        }
        return found;
    }
}
