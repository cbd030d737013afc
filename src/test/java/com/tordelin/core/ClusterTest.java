/*
 * Checks slot sharing in the running program: a second registry node is added and removed by hand,
 * and the leader's work is also rerun directly. SiteInfo.slots shows the slots this node holds,
 * and SiteInfo.tmnlAddrSet shows the terminals it has loaded.
 */
package com.tordelin.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.tordelin.core.curator.MyLeaderLatchListener;
import com.tordelin.core.curator.NodeInfo;
import com.tordelin.curator.CuratorOps;
import com.tordelin.model.archives.PrtlTypeEnum;
import com.tordelin.utils.ElectionUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ClusterTest extends CoreTestBase {

    @Autowired
    private CuratorOps curatorOps;

    @Autowired
    private CuratorFramework curator;

    @Test
    void leaderSharesSlotsAmongRegisteredNodesAndLoadsTheirTerminals() throws Exception {
        // Starts from the state where this node, alone, holds all 1024 slots.
        await(() -> SiteInfo.slots.size() == ElectionUtil.SLOT_NUM);
        // Slot 1000 lies in the upper half, which the new node will receive.
        tmnlInfoRepository.save(tmnl("CL-1", "CL000001", 1000, PrtlTypeEnum.PRTL_376));

        String other = "/node/127.0.0.1:09999";
        // Ephemeral with no data, so the new node holds no slots. This node holds all 1024 and
        // ranks first, so it keeps 0..511, and the new node gets 512..1023, which includes slot
        // 1000.
        curatorOps.createNode(other, CreateMode.EPHEMERAL, null);
        // The slots are set before their terminals are reloaded.
        await(() -> SiteInfo.slots.size() == ElectionUtil.SLOT_NUM / 2 && curatorOps.getData(other) != null
                && !SiteInfo.tmnlAddrSet.contains("CL000001"));
        List<Integer> all = new ArrayList<>(SiteInfo.slots);
        // The other node's share is read from the NodeInfo JSON written into its node.
        all.addAll(JSON.parseObject(new String(curatorOps.getData(other)), NodeInfo.class).getSlots());
        assertThat(all).doesNotHaveDuplicates().hasSize(ElectionUtil.SLOT_NUM);

        // Deleting the node, as if that node left, gives every slot back to this node and reloads
        // CL000001.
        curator.delete().forPath(other);
        await(() -> SiteInfo.slots.size() == ElectionUtil.SLOT_NUM && SiteInfo.tmnlAddrSet.contains("CL000001"));
    }

    @Test
    void leaderElectedAfterANodeLeftTakesTheSlotsLeftWithNoNode() throws Exception {
        await(() -> SiteInfo.slots.size() == ElectionUtil.SLOT_NUM);
        tmnlInfoRepository.save(tmnl("CL-2", "CL000002", 900, PrtlTypeEnum.PRTL_376));
        // Keeps the first 512 of this node's slots; the wait below shows that slot 900 is not
        // among them.
        List<Integer> half = new ArrayList<>(SiteInfo.slots.subList(0, ElectionUtil.SLOT_NUM / 2));
        // Writing this node's own data drops the other half, leaving 512 slots held by no node.
        curatorOps.setData(SiteInfo.fulPath, JSON.toJSONString(new NodeInfo(LocalDateTime.now(), half)).getBytes());
        await(() -> SiteInfo.slots.size() == ElectionUtil.SLOT_NUM / 2 && !SiteInfo.tmnlAddrSet.contains("CL000002"));

        // Runs the leader's work again directly: with one node the quota is 1024, so it keeps its
        // 512 slots and takes the 512 free ones, slot 900 included.
        new MyLeaderLatchListener().isLeader();
        await(() -> SiteInfo.slots.size() == ElectionUtil.SLOT_NUM && SiteInfo.tmnlAddrSet.contains("CL000002"));
    }
}
