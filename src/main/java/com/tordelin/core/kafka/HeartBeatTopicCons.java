/*
 * Consumes batches of heartbeat messages and stores each one as a TmnlLinkInfo built from the
 * terminal address and the link fields. The bean exists only when a ConsConfig bean does.
 */
package com.tordelin.core.kafka;

import com.alibaba.fastjson.JSON;
import com.tordelin.core.redis.TmnlLinkInfoRepository;
import com.tordelin.kafka.ConsConfig;
import com.tordelin.model.link.HeartBeatModel;
import com.tordelin.model.link.TmnlLinkInfo;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

/**
 * 心跳消费者
 *
 */
@Component
@ConditionalOnBean(ConsConfig.class)
public class HeartBeatTopicCons {
	private static final Logger log = LoggerFactory.getLogger(HeartBeatTopicCons.class);
	
	@Autowired
	private TmnlLinkInfoRepository tmnlLinkInfoRepository;
	
	/**
	 * Topics come from a comma-separated property, and the consumer group and concurrency default
	 * to heart and 1. The method takes a List, so the named container factory must deliver records
	 * in batches.
	 */
	@KafkaListener(topics = "#{'${kafka.heart.topic}'.split(',')}", containerFactory = "kafkaListenerContainerFactory", groupId = "${kafka.core.heart.groupid:heart}", concurrency = "${kafka.core.heart.num:1}")
	public void receive(List<ConsumerRecord<?, ?>> records) {
		log.debug("[核心]心跳主题收到了登录心跳退出等信息[{}]条,即将存入缓存当中", records.size());
		// Records are handled in parallel on the common fork-join pool, so two heartbeats for the
		// same terminal in one batch can be saved in either order. An exception from one record is
		// rethrown from forEach, and other records may already have been saved by then.
		records.parallelStream().forEach(record -> {
			// The record value is converted with toString before parsing, whatever type it was
			// deserialized to.
			HeartBeatModel model = JSON.parseObject(record.value().toString(), HeartBeatModel.class);
			TmnlLinkInfo linkInfo = new TmnlLinkInfo(model.getTmnlAddr());
			linkInfo.setGateIp(model.getGateIp());
			linkInfo.setGatePort(model.getGatePort());
			linkInfo.setTmnlIp(model.getTmnlIp());
			linkInfo.setTmnlPort(model.getTmnlPort());
			linkInfo.setCommTime(model.getMsgTime());
			linkInfo.setLinkType(model.getHeartByteType());
			linkInfo.setTmnlTime(model.getTmnlTime());
			linkInfo.setInterval(model.getInterval());
			tmnlLinkInfoRepository.save(linkInfo);
		});
	}
}
