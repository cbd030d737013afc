package com.tordelin.core.redis;

import com.tordelin.model.link.TmnlLinkInfo;
import com.tordelin.redis.RedisConfig;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Service;

/**
 * 终端链路信息的表-REDIS仓库
 */
@Service
@ConditionalOnBean(RedisConfig.class)
public interface TmnlLinkInfoRepository extends CrudRepository<TmnlLinkInfo, String> {
}
