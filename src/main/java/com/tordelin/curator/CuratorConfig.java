/*
 * Builds the ZooKeeper client as a Spring bean from the zookeeper.bootstrap-servers property;
 * Spring starts it when the bean is created and closes it on shutdown.
 */
package com.tordelin.curator;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 注册中心客户端配置
 */
@Configuration
public class CuratorConfig {

    @Value("${zookeeper.bootstrap-servers}")
    private String zkAddr;

    @Bean(name = "curator", initMethod = "start", destroyMethod = "close")
    public CuratorFramework curator() {
        // Failed operations are retried at most 3 times, with sleeps growing from a 1000 ms base.
        return CuratorFrameworkFactory.newClient(zkAddr, new ExponentialBackoffRetry(1000, 3));
    }
}
