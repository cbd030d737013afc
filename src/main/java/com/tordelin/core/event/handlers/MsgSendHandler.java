/*
 * Sends a task's pending outbound messages. Each byte array becomes a ProtocolModel holding the
 * terminal's address, IP and port, this site's IP, the current time and a protocol type mapped
 * from the terminal's type, and it is sent as JSON through SendMsgProd. The list is then cleared.
 * next is never called, so any handler added after this one is not reached.
 */
package com.tordelin.core.event.handlers;

import com.alibaba.fastjson.JSON;
import com.tordelin.core.SiteInfo;
import com.tordelin.core.event.EventProcess;
import com.tordelin.core.event.EventSource;
import com.tordelin.core.kafka.SendMsgProd;
import com.tordelin.model.archives.PrtlTypeEnum;
import com.tordelin.model.archives.TmnlInfo;
import com.tordelin.model.comm.ProtocolModel;
import com.tordelin.model.comm.ProtocolType;
import com.tordelin.model.task.internal.ProcessTask;
import com.tordelin.model.task.internal.TaskInfo;
import com.tordelin.utils.MathUtil;
import com.tordelin.utils.SpringContextUtil;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MsgSendHandler extends EventProcess {
    private static final Logger log = LoggerFactory.getLogger(MsgSendHandler.class);

    @Autowired
    private SendMsgProd sendMsgProd;

    @Override
    public void work(EventSource es) {
        ProcessTask task = es.getEventData(ProcessTask.class);
        TmnlInfo tmnlInfo = task.getTmnlInfo();
        TaskInfo taskInfo = task.getTaskInfo();
        // A null list is treated as empty and takes the no-message branch.
        LinkedList<byte[]> msgList = Optional.ofNullable(task.getSendMsgList()).orElse(new LinkedList<>());
        if (msgList.size() > 0) {
            log.debug("[核心]终端[{}]的任务[{}]有[{}]条报文需要下发", taskInfo.getDevSn(), taskInfo.getNId(), msgList.size());
            for (int i = 0; i < msgList.size(); i++) {
                byte[] msg = msgList.get(i);
                ProtocolModel model = new ProtocolModel();
                model.setTmnlAddr(tmnlInfo.getSa());
                model.setMsgTime(LocalDateTime.now());
                model.setMessages(msg);
                model.setFrontIp(SiteInfo.ip);
                model.setTmnlIp(tmnlInfo.getTmnlIp());
                model.setTmnlPort(tmnlInfo.getTmnlPort());
                PrtlTypeEnum prtlType = tmnlInfo.getPrtlType();
                // Any enum value not listed falls to Dl376_1; a null type would throw
                // NullPointerException at the switch.
                switch (prtlType) {
                    case PRTL_698:
                        model.setProtocolType(ProtocolType.Dl698_45);
                        break;
                    case PRTL_Gx_Fk:
                        model.setProtocolType(ProtocolType.Gx_Fk);
                        break;
                    case PRTL_Gx_Jc:
                        model.setProtocolType(ProtocolType.Gx_Jc);
                        break;
                    case PRTL_DlSouth:
                        model.setProtocolType(ProtocolType.DlSouth);
                        break;
                    default:
                        model.setProtocolType(ProtocolType.Dl376_1);
                        break;
                }
                log.debug("[核心]终端[{}]的任务[{}]正在准备第[{}]条报文的下发,报文内容为[{}]",
                        taskInfo.getDevSn(),
                        taskInfo.getNId(),
                        i,
                        MathUtil.parseBytes2Str(msg)
                );
                // Reassigned from SpringContextUtil by bean name on each message, so the send uses
                // what it returns rather than only the injected field.
                sendMsgProd = (SendMsgProd) SpringContextUtil.getBean("sendMsgProd", sendMsgProd);
                // The terminal address goes as the first argument with the JSON body, one send per
                // message, in list order.
                sendMsgProd.send(model.getTmnlAddr(), JSON.toJSONString(model));
            }
            // Clearing the task's own list means a later pass over the same task does not resend
            // these messages.
            task.getSendMsgList().clear();
        } else {
            log.debug("[核心]终端[{}]的任务[{}]无报文需要下发", taskInfo.getDevSn(), taskInfo.getNId());
        }
    }
}
