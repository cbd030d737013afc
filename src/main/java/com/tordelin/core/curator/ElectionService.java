/*
 * Runs this node's side of the leader election and reacts to changes under /node. The constructor
 * joins a Curator LeaderLatch on /tmp with a MyLeaderLatchListener attached, and startElection
 * starts it and waits. run is invoked as the CallBack for each /node cache event, reading the
 * event through getEvent. Adds and removals re-register this node if its ephemeral entry vanished
 * and, on the leader, recompute the slot assignment. An update to this node's own entry reloads
 * SiteInfo.slots and SiteInfo.tmnlAddrSet.
 */
package com.tordelin.core.curator;

import com.alibaba.fastjson.JSON;
import com.tordelin.core.SiteInfo;
import com.tordelin.core.redis.TmnlInfoRepository;
import com.tordelin.curator.CallBack;
import com.tordelin.curator.CuratorOps;
import com.tordelin.model.archives.TmnlInfo;
import com.tordelin.utils.SpringContextUtil;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.dubbo.common.utils.ConcurrentHashSet;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ElectionService extends CallBack {
    private static final Logger log = LoggerFactory.getLogger(ElectionService.class);

    private CuratorFramework curator;
    private CuratorOps curatorOps;
    private final LeaderLatch leaderLatch;
    private final MyLeaderLatchListener listener;

    @Autowired
    private TmnlInfoRepository tmnlInfoRepository;

    /**
     * The listener is attached before the latch starts, so isLeader can fire from the very first
     * election.
     */
    public ElectionService() {
        this.curator = (CuratorFramework) SpringContextUtil.getBean("curator", curator);
        this.leaderLatch = new LeaderLatch(this.curator, "/tmp");
        this.listener = new MyLeaderLatchListener();
        this.leaderLatch.addListener(this.listener);
    }

    public void startElection() {
        try {
            log.info("[核心]开始多节点选举工作的监听启动");
            this.leaderLatch.start();
            log.info("[核心]完成多节点选举工作的监听启动,等待5秒完成选举");
            // The fixed 5 second pause gives the latch time to reach a leader before InitSystem
            // goes on to create this node's registry entry.
            Thread.sleep(5000);
            log.info("[核心]等待5秒完成,完成多节点的选举工作");
        } catch (Exception e) {
            log.error("[核心]多节点选举启动失败,即将自我关闭程序.失败原因", e);
            System.exit(0);
        }
    }

    @Override
    public void run() {
        PathChildrenCacheEvent event = super.getEvent();
        //连接状态类事件不带节点数据
        log.error("[核心]出现节点变化,变化类型为[{}],变化内容为[{}]", event.getType(), event.getData() == null ? null : event.getData().getPath());
        // Only the three child event types act; connection-state events fall to default and are
        // ignored.
        switch (event.getType()) {
            case CHILD_ADDED:
            case CHILD_REMOVED:
                //防止zk重连后，节点出现了丢失
                curatorOps = (CuratorOps) SpringContextUtil.getBean("curatorOps", this.curatorOps);
                // After a reconnect the ephemeral entry may be gone; recreating it puts this node
                // back among the children that the next slot assignment covers.
                boolean includeMe = this.curatorOps.checkExists(SiteInfo.fulPath);
                if (!includeMe) {
                    log.error("[核心]本节点开始向注册中心重新注册自身[{}]", SiteInfo.fulPath);
                    curatorOps.createNode(SiteInfo.fulPath, CreateMode.EPHEMERAL, null);
                }
                // Only the leader reassigns slots; change is synchronized, so this call and
                // isLeader never run an assignment at the same time.
                if (this.leaderLatch.hasLeadership()) {
                    log.info("[核心]本机[{}]为领导节点,开始分配哈希槽",SiteInfo.fulPath);
                    this.listener.change();
                }
                break;
            case CHILD_UPDATED:
                //获得变化节点的值

                ChildData data = event.getData();
                // Only this node's own entry matters here; the leader writes every node's slots,
                // and each node applies just its own.
                if (data.getPath().equals(SiteInfo.fulPath)) {
                    //解析节点内容
                    NodeInfo nodeInfo = JSON.parseObject(new String(data.getData()), NodeInfo.class);
                    //更新本本地节点状态
                    SiteInfo.slots = nodeInfo.getSlots();
                    log.info("[核心][{}]管理终端列表变更,管理如下槽[{}]", SiteInfo.fulPath,SiteInfo.slots);
                    //创建临时变量用于替换
                    ConcurrentHashSet<String> tmpTmnlAddrSet = new ConcurrentHashSet<>();
                    //执行替换，更新本地终端列表
                    for (int i = 0; i < SiteInfo.slots.size(); i++) {
                        //获取哈希槽
                        int slot = SiteInfo.slots.get(i);
                        // The addresses of every slot are merged into the temporary set; slots [3,
                        // 7] give the union of sa values stored under slots 3 and 7, with
                        // duplicates collapsing. The set is then swapped in by one reference
                        // assignment, so readers see the full old set or the full new one, never a
                        // partly built one.
                        tmnlInfoRepository = (TmnlInfoRepository) SpringContextUtil.getBean("tmnlInfoRepository",tmnlInfoRepository);
                        Set<String> tmnlAddrSet = tmnlInfoRepository.findBySlot(slot).stream().map(TmnlInfo::getSa).collect(Collectors.toSet());
                        //合并入变量
                        tmpTmnlAddrSet.addAll(tmnlAddrSet);
                    }
                    //将临时变量赋值给替换
                    SiteInfo.tmnlAddrSet = tmpTmnlAddrSet;
                    log.info("[核心][{}]管理终端列表变更,管理终端数目为[{}]", SiteInfo.fulPath,tmpTmnlAddrSet.size());
                }
                break;
            default:
                break;
        }

    }
}
