/*
 * Shares SLOT_NUM hash slots among registry nodes for the leader. Nodes are ranked, each keeps the
 * slots it already holds up to its quota, and the leftover slots go, lowest first, to nodes below
 * quota. Example: A holds 0..1023 and B holds nothing; both get quota 512, so A keeps 0..511 and B
 * receives 512..1023.
 */
package com.tordelin.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

/**
 * 领导节点的哈希槽分配
 */
public class ElectionUtil {

    /**
     * 哈希槽总数,槽号0..SLOT_NUM-1
     */
    public static final int SLOT_NUM = 1024;

    /**
     * 按当前持有情况重新分配哈希槽: 每个槽恰好属于一个节点,各节点槽数相差不超过1,
     * 节点在配额内保留已持有的槽,其余槽(离开节点的、重复持有的)补给不足配额的节点
     *
     * @param current 节点名 -> 当前持有的槽,尚未分配为null
     * @return 节点名 -> 分配的槽,升序
     */
    public static Map<String, List<Integer>> chiefWork(Map<String, List<Integer>> current) {
        // 持槽多的节点优先得到多出的一个配额,同数按名称,保证同样输入同样输出
        List<String> nodes = new ArrayList<>(current.keySet());
        nodes.sort(Comparator.comparingInt((String node) -> -held(current, node).size()).thenComparing(node -> node));

        Map<String, List<Integer>> result = new HashMap<>();
        // Slots not yet given to any node; a slot is removed once it is kept or handed out.
        TreeSet<Integer> free = new TreeSet<>();
        for (int slot = 0; slot < SLOT_NUM; slot++) {
            free.add(slot);
        }
        for (int i = 0; i < nodes.size(); i++) {
            int quota = quota(nodes.size(), i);
            List<Integer> kept = new ArrayList<>();
            // Walks the held slots in ascending order, so a node over quota keeps its lowest ones.
            for (Integer slot : new TreeSet<>(held(current, nodes.get(i)))) {
                // remove returns false for a slot an earlier node kept or one outside
                // 0..SLOT_NUM-1, so duplicates and stray numbers are dropped.
                if (kept.size() < quota && free.remove(slot)) {
                    kept.add(slot);
                }
            }
            result.put(nodes.get(i), kept);
        }
        for (int i = 0; i < nodes.size(); i++) {
            List<Integer> slots = result.get(nodes.get(i));
            while (slots.size() < quota(nodes.size(), i)) {
                // The quotas add up to SLOT_NUM, so free cannot run out here.
                slots.add(free.pollFirst());
            }
            slots.sort(null);
        }
        return result;
    }

    private static List<Integer> held(Map<String, List<Integer>> current, String node) {
        return Optional.ofNullable(current.get(node)).orElse(new ArrayList<>());
    }

    private static int quota(int nodeNum, int index) {
        // With 3 nodes, 1024/3 = 341 and 1024%3 = 1, so index 0 gets 342 and the others 341.
        return SLOT_NUM / nodeNum + (index < SLOT_NUM % nodeNum ? 1 : 0);
    }
}
