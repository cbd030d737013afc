/*
 * Computes and publishes the hash-slot assignment while this node leads. change reads every child
 * under /node and decodes each one's NodeInfo JSON into its current slot list. It then lets
 * ElectionUtil.chiefWork derive the target map and writes a new NodeInfo only to children whose
 * list differs. Each write arrives as a CHILD_UPDATED event, which ElectionService on the owning
 * node applies.
 */
package com.tordelin.core.curator;

import com.alibaba.fastjson.JSON;
import com.tordelin.core.SiteInfo;
import com.tordelin.curator.CuratorOps;
import com.tordelin.utils.CompareUtil;
import com.tordelin.utils.ElectionUtil;
import com.tordelin.utils.SpringContextUtil;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * The slot assignment is done in change(), which runs when this node is elected leader and which
 * ElectionService calls on every child added or removed while this node leads.
 */
public class MyLeaderLatchListener implements LeaderLatchListener {
    private static final Logger log = LoggerFactory.getLogger(MyLeaderLatchListener.class);
    private CuratorOps curatorOps;

    @Override
    public void isLeader() {
        log.info("[核心][{}]选举为领导,开始计算哈希槽分配", SiteInfo.fulPath);
        change();
    }

    @Override
    public void notLeader() {
        log.info("[核心][{}]选举为平民", SiteInfo.fulPath);
    }

    /**
     * Synchronized so that the latch callback and the /node event threads never run an assignment
     * at the same time.
     */
    public synchronized void change() {

        //当前状态 <子节点地址,管理槽>
        Map<String, List<Integer>> currStateMap = new HashMap<>();
        curatorOps = (CuratorOps) SpringContextUtil.getBean("curatorOps", curatorOps);
        //查询所有节点地址
        List<String> childList = this.curatorOps.getChildPath("/node");
        log.info("[核心]当前的注册中心共计发现节点[{}]个,列表如下[{}]", childList.size(), childList);

        // With no children, nothing is computed or written.
        if (!CollectionUtils.isEmpty(childList)) {
            //遍历取各个节点已选槽，构造当前状态Map
            for (String childNode : childList) {
                // A child without data, such as one registered with null content, stays in the map
                // with a null list rather than being dropped.
                byte[] data = curatorOps.getData("/node/" + childNode);
                if (data != null) {
                    NodeInfo nodeInfo = JSON.parseObject(new String(data), NodeInfo.class);
                    currStateMap.put(childNode, nodeInfo.getSlots());
                } else {
                    currStateMap.put(childNode, null);
                }
            }
            //计算哈希槽的分配
            Map<String, List<Integer>> resultMap = ElectionUtil.chiefWork(currStateMap);
            //进行下发
            for (String childNode : childList) {
                List<Integer> currentList = currStateMap.get(childNode);
                List<Integer> resultList = resultMap.get(childNode);
                // Matching lists are skipped, so nodes whose slots are already right get no write
                // and therefore no update event.
                boolean isSame = CompareUtil.compareList(currentList,resultList);
                log.info("[核心]比较计算的分配哈希槽[{}]和当前实际分配的哈希槽[{}]的差异结果为[{}]",resultList,currentList,isSame);
                if (!isSame) {
                    // The timestamp is stored with the new list, while ElectionService reads only
                    // the slots from it.
                    NodeInfo nodeInfo = new NodeInfo(LocalDateTime.now(), resultList);
                    this.curatorOps.setData("/node/" + childNode, JSON.toJSONString(nodeInfo).getBytes());
                }
            }
        }
    }

}
