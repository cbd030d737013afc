/*
 * Publishes task responses to the topic from kafka.taskresp.topic, keyed by the caller's key.
 */
package com.tordelin.core.kafka;

import com.tordelin.utils.SpringContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class TaskRespProd
{
	private static final Logger log = LoggerFactory.getLogger(TaskRespProd.class);
	@Value("${kafka.taskresp.topic}")
	private String							topic;
	@Autowired
	private KafkaTemplate<String, String>	kafkaTemplate;

	public void send(String key, String payload)
	{
		log.debug("[核心]即将进行任务回复,写入主题[{}]的数据键为[{}]值为[{}]", topic, key, payload);
		// The template comes from a by-name lookup and is kept in the field. The asynchronous send
		// is not awaited, so errors do not reach the caller.
		kafkaTemplate = (KafkaTemplate<String, String>) SpringContextUtil.getBean("kafkaTemplate", kafkaTemplate);
		kafkaTemplate.send(topic, key, payload);
	}
}
