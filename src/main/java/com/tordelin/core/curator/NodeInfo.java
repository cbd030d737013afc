/*
 * Data kept in a registry node: when its hash slots were assigned and which slots it holds, read
 * back from JSON in the tests.
 */
package com.tordelin.core.curator;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 注册中心节点中保存的内容: 分配时间及管理的哈希槽
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NodeInfo {

    private LocalDateTime chgTime;

    private List<Integer> slots;
}
