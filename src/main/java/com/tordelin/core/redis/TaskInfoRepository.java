/*
 * Spring Data CRUD repository for TaskInfo with String ids, created only when a RedisConfig bean
 * exists. findBySlot is a derived query that returns the tasks stored under the given slot.
 */
package com.tordelin.core.redis;

import com.tordelin.model.task.internal.TaskInfo;
import com.tordelin.redis.RedisConfig;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Service;

/**
 * 任务信息的核心表-REDIS仓库
 */
@Service
@ConditionalOnBean(RedisConfig.class)
public interface TaskInfoRepository extends CrudRepository<TaskInfo, String> {
    List<TaskInfo> findBySlot(int slot);
}
