/*
 * Spring Data CRUD repository for TmnlInfo with String ids, created only when a RedisConfig bean
 * exists. findBySlot is a derived query that returns the terminals of one slot, for per-slot
 * scans.
 */
package com.tordelin.core.redis;

import com.tordelin.model.archives.TmnlInfo;
import com.tordelin.redis.RedisConfig;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Service;

/**
 * 终端信息的核心表-REDIS仓库
 */
@Service
@ConditionalOnBean(RedisConfig.class)
public interface TmnlInfoRepository extends CrudRepository<TmnlInfo, String> {
    List<TmnlInfo> findBySlot(int slot);
}
