/*
 * Defines the listener container factory under the bean name Spring Boot's default uses, so this
 * one replaces it. Boot's configurer first applies the spring.kafka listener properties, then
 * batch mode is switched on so listener methods receive each poll's records as a list.
 */
package com.tordelin.kafka;

import org.springframework.boot.autoconfigure.kafka.ConcurrentKafkaListenerContainerFactoryConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;

/**
 * 消费者配置: 监听容器按批交付记录
 */
@Configuration
public class ConsConfig {

    @Bean
    public ConcurrentKafkaListenerContainerFactory<Object, Object> kafkaListenerContainerFactory(
            ConcurrentKafkaListenerContainerFactoryConfigurer configurer, ConsumerFactory<Object, Object> consumerFactory) {
        ConcurrentKafkaListenerContainerFactory<Object, Object> factory = new ConcurrentKafkaListenerContainerFactory<>();
        configurer.configure(factory, consumerFactory);
        // Called after configure, so it has the last word over the listener type from the
        // properties.
        factory.setBatchListener(true);
        return factory;
    }
}
