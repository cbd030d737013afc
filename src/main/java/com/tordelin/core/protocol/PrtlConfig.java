/*
 * Defines the Dubbo application and registry beans that ProtocolService injects to build its
 * protocol plugin references.
 */
package com.tordelin.core.protocol;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @ClassName PrtlConfig
 * @Description 规约组件配置
 * <p>
 * 配置调用规约插件所用的Dubbo消费端应用及注册中心
 */
@Configuration
public class PrtlConfig {

    /**
     * The registry protocol defaults to zookeeper.
     */
    @Value("${registry.type:zookeeper}")
    private String registry;

    /**
     * No default is given, so startup fails if this property is missing.
     */
    @Value("${zookeeper.bootstrap-servers}")
    private String zkAddr;

    @Bean
    public ApplicationConfig applicationConfig() {
        ApplicationConfig config = new ApplicationConfig();
        config.setName("Protocol-Consumer");
        // QoS is turned off, so this consumer opens no Dubbo QoS port.
        config.setQosEnable(false);
        return config;
    }

    @Bean
    public RegistryConfig registryConfig() {
        RegistryConfig config = new RegistryConfig();
        config.setProtocol(registry);
        config.setAddress(zkAddr);
        return config;
    }

}
