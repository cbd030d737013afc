/*
 * Equality checks for slot lists, ignoring order, and for maps.
 */
package com.tordelin.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 比较工具
 */
public class CompareUtil {

    /**
     * 两个槽列表是否持有相同的槽,与顺序无关
     */
    public static boolean compareList(List<Integer> one, List<Integer> other) {
        if (one == null || other == null) {
            // Equal only when both are null.
            return one == other;
        }
        // Copies are sorted, so the callers' lists keep their order; duplicates count, so [1, 1,
        // 2] differs from [1, 2, 2].
        List<Integer> sortedOne = new ArrayList<>(one);
        List<Integer> sortedOther = new ArrayList<>(other);
        Collections.sort(sortedOne);
        Collections.sort(sortedOther);
        return sortedOne.equals(sortedOther);
    }

    /**
     * 两个Map是否持有相同的条目
     */
    public static boolean compareMap(Map<?, ?> one, Map<?, ?> other) {
        // Null-aware; Map.equals compares entries, not map types or iteration order.
        return Objects.equals(one, other);
    }
}
