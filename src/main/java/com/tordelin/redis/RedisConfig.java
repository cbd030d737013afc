package com.tordelin.redis;

import org.springframework.context.annotation.Configuration;

/**
 * REDIS仓库配置,仓库由Spring Boot在核心包下发现
 */
@Configuration
public class RedisConfig {
}
