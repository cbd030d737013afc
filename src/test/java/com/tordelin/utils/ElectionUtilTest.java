/*
 * Tests ElectionUtil.chiefWork, which takes a map from node name to the slots it holds (null for a
 * node that holds none) and returns a new assignment. assign checks the rules every result keeps,
 * and each test then checks which slots a node keeps across the reassignment.
 */
package com.tordelin.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class ElectionUtilTest {

    /**
     * Half-open range [from, to) as a mutable list of boxed integers.
     */
    private static List<Integer> range(int from, int to) {
        return IntStream.range(from, to).boxed().collect(Collectors.toList());
    }

    /**
     * chiefWork's result, checked for the rules every assignment keeps: each slot held exactly once,
     * counts differing by at most one, lists ascending, the same input giving the same output.
     */
    private static Map<String, List<Integer>> assign(Map<String, List<Integer>> current) {
        Map<String, List<Integer>> result = ElectionUtil.chiefWork(current);
        // Called a second time to check that the same input gives an equal result.
        assertThat(result).containsOnlyKeys(current.keySet()).isEqualTo(ElectionUtil.chiefWork(current));
        List<Integer> all = new ArrayList<>();
        result.values().forEach(all::addAll);
        assertThat(all).containsExactlyInAnyOrderElementsOf(range(0, ElectionUtil.SLOT_NUM));
        IntSummaryStatistics counts = result.values().stream().mapToInt(List::size).summaryStatistics();
        assertThat(counts.getMax() - counts.getMin()).isLessThanOrEqualTo(1);
        result.values().forEach(slots -> assertThat(slots).isSorted());
        return result;
    }

    @Test
    void firstNodeTakesEverySlot() {
        Map<String, List<Integer>> current = new HashMap<>();
        // A null list stands for a node that holds nothing yet.
        current.put("a", null);
        assertThat(assign(current).get("a")).isEqualTo(range(0, ElectionUtil.SLOT_NUM));
    }

    @Test
    void addedNodeTakesOnlyWhatBalanceNeeds() {
        Map<String, List<Integer>> current = new HashMap<>();
        // Across the three nodes, slots 0..1023 split into 342, 341 and 341. c gets 341, and a and
        // b only give up slots, never take new ones.
        current.put("a", range(0, 512));
        current.put("b", range(512, 1024));
        current.put("c", null);
        Map<String, List<Integer>> result = assign(current);
        assertThat(range(0, 512)).containsAll(result.get("a"));
        assertThat(range(512, 1024)).containsAll(result.get("b"));
        assertThat(result.get("c")).hasSize(341);
    }

    @Test
    void slotsOfAGoneNodeAndASlotHeldTwiceAreSharedOut() {
        Map<String, List<Integer>> current = new HashMap<>();
        // a third node held 683..1023 and is gone; slot 341 is held by both
        current.put("a", range(0, 342));
        current.put("b", range(341, 683));
        Map<String, List<Integer>> result = assign(current);
        assertThat(result.get("a")).containsAll(range(0, 342));
        assertThat(result.get("b")).containsAll(range(342, 683));
    }
}
