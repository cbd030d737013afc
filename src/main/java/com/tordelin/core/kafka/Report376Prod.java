/*
 * Forwards report payloads to the topic from kafka.report376.topic, which falls back to Report376
 * when the property is absent.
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
 * 主动上报报文生产者
 * 
 */
@Service
public class Report376Prod {
	private static final Logger log = LoggerFactory.getLogger(Report376Prod.class);
	
	@Value("${kafka.report376.topic:Report376}")
	private String topic;
	
	@Autowired
	private KafkaTemplate<String, String> kafkaTemplate;
	
	public void send(String key, String payload) {
		log.debug("[核心]收到了Dl376的主动上报报文,并轨期间转写入主题[{}]的数据键为[{}]值为[{}]", topic, key, payload);
		// The template is looked up by bean name and stored back into the field. The send is not
		// awaited, so a failure stays invisible to the caller.
		kafkaTemplate = (KafkaTemplate<String, String>) SpringContextUtil.getBean("kafkaTemplate", kafkaTemplate);
		kafkaTemplate.send(topic, key, payload);
	}

}
