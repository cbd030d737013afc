/*
 * Publishes received data to the Kafka topic named by kafka.dataout.topic, keyed by the caller's
 * key.
 */
package com.tordelin.core.kafka;

import com.tordelin.utils.SpringContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

/**
 * 接收的数据,要送至数据总线
 *
 */
@Service
public class DataOutProd {
	private static final Logger log = LoggerFactory.getLogger(DataOutProd.class);
	
	@Value("${kafka.dataout.topic}")
	private String topic;
	
	@Autowired
	private KafkaTemplate<String, String>	kafkaTemplate;
	
	public void send(String key, String payload) {
		log.debug("[核心]即将进行接收数据输出,写入主题[{}]的数据键为[{}]值为[{}]", topic, key, payload);
		// The template is looked up by bean name on each call and kept in the field.
		// KafkaTemplate.send is asynchronous and its result is not read, so this returns before
		// delivery is confirmed and a failed send is not reported to the caller.
		kafkaTemplate = (KafkaTemplate<String, String>) SpringContextUtil.getBean("kafkaTemplate", kafkaTemplate);
		kafkaTemplate.send(topic, key, payload);
	}
}
