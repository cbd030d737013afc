/*
 * Consumes batches of uplink message records from Kafka, turns each JSON value into a
 * ProtocolModel and hands it to the local process task whose terminal address and station address
 * match it. A match appends the raw bytes to the task's receive list and fires a MSG_RECV event
 * carrying the task, so event listeners pick the message up from there. A message with no matching
 * task is either forwarded to the Report376 producer as JSON keyed by terminal address, or
 * dropped. Which one happens depends on the station address, the protocol type, the forward switch
 * and one header byte. The shared state it reads is SiteInfo's terminal address set and task map.
 */
package com.tordelin.core.kafka;

import com.alibaba.fastjson.JSON;
import com.tordelin.core.SiteInfo;
import com.tordelin.core.event.EventSource;
import com.tordelin.core.event.EventType;
import com.tordelin.core.event.listener.EventLsnrManager;
import com.tordelin.kafka.ConsConfig;
import com.tordelin.model.comm.ProtocolModel;
import com.tordelin.model.comm.ProtocolType;
import com.tordelin.model.task.internal.ProcessTask;
import com.tordelin.utils.MathUtil;
import com.tordelin.utils.SpringContextUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

/**
 * @ClassName UpMsgTopicCons
 * @Description 上行报文消费者,通过终端地址和主机号将报文分发到本节点对应的任务上
 * <p>
 * 终端地址需在SiteInfo.tmnlAddrSet中,否则报文被忽略。
 */
@Component
@ConditionalOnBean(ConsConfig.class)
public class UpMsgTopicCons {

    private static final Logger log = LoggerFactory.getLogger(UpMsgTopicCons.class);

    /**
     * Producer used for every forward to Report376; it is reassigned from the Spring context
     * before each send.
     */
    @Autowired
    private Report376Prod report376Prod;

    /**
     * Defaults to true when the property is absent; when false, unmatched messages with a non-zero
     * station address are discarded without any log line.
     */
    @Value("${data.forward.switch:true}")
    private boolean forward;

    /**
     * The topic property is split on commas, so one setting can name several topics; the List
     * parameter means each call receives a whole batch from the named container factory.
     */
    @KafkaListener(topics = {"#{'${kafka.upmsg.topic}'.split(',')}"}
            , containerFactory = "kafkaListenerContainerFactory"
            , groupId = "#{@groupId.groupId}"
            , concurrency = "${kafka.core.upmsg.num:1}")
    public void receive(List<ConsumerRecord<?, ?>> records) {

        //1.将原始报文转化为对象
        List<ProtocolModel> upMsgList = new ArrayList<>();
        // A record that fails to parse is logged and skipped, so one bad value does not lose the
        // rest of the batch; records for terminals outside the set are dropped silently.
        for (ConsumerRecord<?, ?> record : records) {
            try {
                ProtocolModel model = JSON.parseObject(record.value().toString(), ProtocolModel.class);
                if (SiteInfo.tmnlAddrSet.contains(model.getTmnlAddr())) {
                    upMsgList.add(model);
                }

            } catch (Exception e) {
                log.error("[核心]上行报文消费出错,消息内容[{}]", record.value(), e);
            }
        }

        if (upMsgList.isEmpty()) {
            return;
        }
        log.debug("[核心]通过终端地址的筛选,筛选出[{}]条与本节点有关联的任务", upMsgList.size());
        // Models are handled in parallel and independently; an exception inside one, such as a
        // message shorter than 13 bytes at the header check, is logged for that model only.
        upMsgList.parallelStream().forEach(model -> {
            //匹配所有需要管理该终端上行报文的任务列表
            try {
                // Only the first task whose SA matches case-insensitively and whose CA equals the
                // station address gets the message, because the lambda returns right after it.
                for (ProcessTask task : SiteInfo.tasks.values()) {
                    if (model.getTmnlAddr().equalsIgnoreCase(task.getTmnlInfo().getSa())
                            && model.getStationAddr() == task.getCa()) {
                        byte[] msg = model.getMessages();
                        task.getRecvMsgList().add(msg);
                        log.debug("[核心]上行报文匹配到终端[{}]主机号为[{}]的报文[{}]"
                                , model.getTmnlAddr(), model.getStationAddr(), MathUtil.parseBytes2Str(msg));
                        EventSource es = new EventSource(EventType.MSG_RECV);
                        es.putEventData(task);
                        EventLsnrManager.onEvent(es);
                        return;
                    }
                }

                // Station address 0 marks an unmatched message that is forwarded only when it is
                // 376; any other protocol with station 0 is dropped, whatever the forward switch
                // says.
                if (model.getStationAddr() == 0) {
                    //如果是376协议则转发

                    if (model.getProtocolType() == ProtocolType.Dl376_1
                            || model.getProtocolType() == ProtocolType.Dl376_1_09) {
                        log.debug("[核心]终端地址[{}]主动上报的376报文[{}]即将转发到主题Report376"
                                , model.getTmnlAddr(), MathUtil.parseBytes2Str(model.getMessages()));
                        report376Prod = (Report376Prod) SpringContextUtil.getBean("report376Prod", report376Prod);
                        report376Prod.send(model.getTmnlAddr(), JSON.toJSONString(model));
                    }
                    return;
                }
                //2.开启采集数据转发
                if (forward) {
                    if (model.getProtocolType() == ProtocolType.Dl376_1
                            || model.getProtocolType() == ProtocolType.Dl376_1_09) {
                        // The mask yields the unsigned byte value, e.g. stored byte 0x0C gives 12
                        // and 0xFF gives 255, so only 12 or 13 cause a forward; other 376 messages
                        // stop here.
                        int dt1 = model.getMessages()[12] & 0xff;
                        if (dt1 == 12 || dt1 == 13) {
                            log.debug("[核心]终端地址[{}]1.0系统召测的DL376报文[{}]即将转发到主题Report376"
                                    , model.getTmnlAddr(), MathUtil.parseBytes2Str(model.getMessages()));
                            report376Prod = (Report376Prod) SpringContextUtil.getBean("report376Prod", report376Prod);
                            report376Prod.send(model.getTmnlAddr(), JSON.toJSONString(model));
                        }
                        return;
                    } else {
                        log.debug("[核心]上行报文无法匹配,终端[{}]主机号为[{}]的报文[{}]"
                                , model.getTmnlAddr(), model.getStationAddr(), MathUtil.parseBytes2Str(model.getMessages()));
                    }


                }
            } catch (Exception e) {
                log.error("[核心]关联的任务处理出错,处理内容[{}],错误为:", model, e);
            }
        });


    }


}
