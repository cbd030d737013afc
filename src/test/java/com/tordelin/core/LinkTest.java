/*
 * Tests for terminal links: heartbeat messages published to the "HeartBeat" Kafka topic become
 * stored TmnlLinkInfo records, and LinkCheckJob turns those records into each terminal's online
 * flag, publishing the changes it makes on "LinkChg". Input is made in two ways: heartbeat goes
 * through Kafka and the consumer, while linked writes terminals and links straight into the
 * repositories. The consumers run asynchronously, so the tests poll with await and read instead of
 * checking right after sending.
 */
package com.tordelin.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tordelin.core.quartz.LinkCheckJob;
import com.tordelin.model.archives.PrtlTypeEnum;
import com.tordelin.model.archives.TmnlInfo;
import com.tordelin.model.link.HeartBeatModel;
import com.tordelin.model.link.LinkTypeEnum;
import com.tordelin.model.link.TmnlLinkInfo;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class LinkTest extends CoreTestBase {

    /**
     * Publishes a HEARTBEAT model keyed by the terminal address. Gateway, terminal port and
     * interval are fixed, and only the terminal IP varies, so a second call shows whether a later
     * heartbeat updates the stored link.
     */
    private void heartbeat(String sa, String tmnlIp) {
        HeartBeatModel model = new HeartBeatModel();
        model.setTmnlAddr(sa);
        model.setGateIp("127.0.0.1");
        model.setGatePort(9000);
        model.setTmnlIp(tmnlIp);
        model.setTmnlPort(5000);
        model.setMsgTime(LocalDateTime.now());
        model.setHeartByteType(LinkTypeEnum.HEARTBEAT);
        model.setInterval(15);
        kafkaTemplate.send("HeartBeat", sa, JSON.toJSONString(model));
    }

    @Test
    void heartbeatIsStoredAsTheTerminalsLink() throws Exception {
        heartbeat("HB000001", "127.0.0.2");
        // The consumer runs asynchronously, so wait until the link exists before reading it with
        // get().
        await(() -> linkRepository.findById("HB000001").isPresent());
        TmnlLinkInfo link = linkRepository.findById("HB000001").get();
        assertThat(link.getLinkType()).isEqualTo(LinkTypeEnum.HEARTBEAT);
        assertThat(link.getGatePort()).isEqualTo(9000);

        // Same address with a new IP: the link is found by terminal address, so this heartbeat has
        // to change the existing record for the await to pass.
        heartbeat("HB000001", "127.0.0.3");
        await(() -> "127.0.0.3".equals(linkRepository.findById("HB000001").get().getTmnlIp()));

        // a record that is not JSON is given up, and the consumer goes on
        kafkaTemplate.send("HeartBeat", "HB000002", "not json");
        Thread.sleep(2000);
        // Same key as the rejected record, so the link appearing shows the consumer kept working
        // after it failed to parse.
        heartbeat("HB000002", "127.0.0.4");
        await(() -> linkRepository.findById("HB000002").isPresent());
    }

    private TmnlInfo linked(String sa, boolean online, LinkTypeEnum type, LocalDateTime commTime) {
        TmnlInfo tmnl = tmnl("LK-" + sa, sa, 20, PrtlTypeEnum.PRTL_376);
        tmnl.setOnline(online);
        tmnl.setTmnlIp("127.0.0.9");
        tmnlInfoRepository.save(tmnl);
        if (commTime != null) {
            TmnlLinkInfo link = new TmnlLinkInfo(sa);
            link.setTmnlIp("127.0.0.1");
            link.setTmnlPort(6000);
            link.setLinkType(type);
            link.setCommTime(commTime);
            linkRepository.save(link);
        }
        return tmnl;
    }

    /**
     * Reloads the terminal, because the job changes the stored copy, not the object the test
     * holds.
     */
    private boolean online(TmnlInfo tmnl) {
        return tmnlInfoRepository.findById(tmnl.getDevSn()).get().isOnline();
    }

    @Test
    void linkCheckSetsATerminalOnlineAndTellsIt() throws Exception {
        TmnlInfo tmnl = linked("LK000001", false, LinkTypeEnum.HEARTBEAT, LocalDateTime.now());
        // Called directly with no execution context, so its effects can be checked as soon as it
        // returns.
        new LinkCheckJob().execute(null);
        TmnlInfo stored = tmnlInfoRepository.findById(tmnl.getDevSn()).get();
        assertThat(stored.isOnline()).isTrue();
        // 6000 is the port linked gave the link record, so the job copied it onto the terminal.
        assertThat(stored.getTmnlPort()).isEqualTo(6000);
        List<JSONObject> states = read("LinkChg", "LK000001", 30000);
        assertThat(states).isNotEmpty().allSatisfy(state -> assertThat(state.getBoolean("onlineStatus")).isTrue());
    }

    @Test
    void linkCheckRules() throws Exception {
        // All four terminals start online: one has an EXIT link, one a LOGIN link last used 16
        // minutes ago, one has no link, and one has a recent link with no type.
        TmnlInfo exit = linked("LK000002", true, LinkTypeEnum.EXIT, LocalDateTime.now());
        TmnlInfo stale = linked("LK000003", true, LinkTypeEnum.LOGIN, LocalDateTime.now().minusMinutes(16));
        TmnlInfo noLink = linked("LK000004", true, null, null);
        TmnlInfo noType = linked("LK000005", true, null, LocalDateTime.now());
        new LinkCheckJob().execute(null);

        assertThat(online(exit)).isFalse();
        assertThat(read("LinkChg", "LK000002", 30000)).isNotEmpty()
                .allSatisfy(state -> assertThat(state.getBoolean("onlineStatus")).isFalse());
        assertThat(online(stale)).isFalse();
        assertThat(read("LinkChg", "LK000003", 30000)).isNotEmpty()
                .allSatisfy(state -> assertThat(state.getBoolean("onlineStatus")).isFalse());
        // Without a link record the terminal goes offline, yet no change is published; the short
        // 2000 ms wait is only long enough to show that nothing arrives.
        assertThat(online(noLink)).isFalse();
        assertThat(read("LinkChg", "LK000004", 2000)).isEmpty();
        // A recent link without a type leaves the terminal online and publishes nothing.
        assertThat(online(noType)).isTrue();
        assertThat(read("LinkChg", "LK000005", 2000)).isEmpty();
    }
}
