/*
 * Publishes outgoing message payloads to the topic from kafka.downmsg.topic, keyed by the caller's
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
 * 报文下发生产者
 * 
 */
@Service
public class SendMsgProd {
	private static final Logger log = LoggerFactory.getLogger(SendMsgProd.class);
	
	@Value("${kafka.downmsg.topic}")
	private String topic;
	
	@Autowired
	private KafkaTemplate<String, String>	kafkaTemplate;
	
	public void send(String key, String payload) {
		log.debug("[核心]即将下发报文,写入主题[{}]的数据键为[{}]值为[{}]", topic, key, payload);
		// The by-name lookup result replaces the injected template before sending. The returned
		// future is ignored, so this does not wait for the broker.
		kafkaTemplate = (KafkaTemplate<String, String>) SpringContextUtil.getBean("kafkaTemplate", kafkaTemplate);
		kafkaTemplate.send(topic, key, payload);
	}
}
