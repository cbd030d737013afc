// Stand-in for the protocol plug-in programs, not part of the program and not a real protocol.
package com.tordelin.stubs;

import com.alibaba.fastjson.JSONObject;
import com.tordelin.model.archives.PrtlTypeEnum;
import com.tordelin.model.archives.TmnlInfo;
import com.tordelin.model.task.BusinessObject;
import com.tordelin.model.task.internal.ProcessTask;
import com.tordelin.protocol.IProtocol;
import com.tordelin.utils.MathUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;

/**
 * Stand-in for the protocol plug-in programs (Dubbo providers of {@link IProtocol}), not a real
 * protocol: encode builds one frame per business object from the task's channel, the terminal's
 * next sequence number and the object's serial; decode turns each received frame into a data item.
 */
public class ProtocolStandIn implements IProtocol {

    /**
     * The terminal's frame sequence number, kept in its protocol parameters.
     */
    static final String SEQ = "seq";

    /**
     * An in-between step: frames are out, the answer is awaited.
     */
    static final int STEP_SENT = 1;

    /**
     * Exports one provider per protocol type, the type's name as group, into the ZooKeeper registry.
     */
    public static void export(String zkAddr, PrtlTypeEnum... types) {
        for (PrtlTypeEnum type : types) {
            ServiceConfig<IProtocol> service = new ServiceConfig<>();
            ApplicationConfig application = new ApplicationConfig("Protocol-Provider");
            application.setQosEnable(false);
            service.setApplication(application);
            service.setRegistry(new RegistryConfig("zookeeper://" + zkAddr));
            // any free port; remote only, so a caller in the same JVM still goes over the wire
            service.setProtocol(new ProtocolConfig("dubbo", -1));
            service.setScope("remote");
            service.setInterface(IProtocol.class);
            service.setRef(new ProtocolStandIn());
            service.setGroup(type.name());
            service.setVersion("1.0.0");
            service.export();
        }
    }

    @Override
    public ProcessTask encode(ProcessTask task) {
        List<BusinessObject> objects = task.getTaskInfo().getTransModel().getBusinessObjectList();
        if (objects.isEmpty()) {
            task.setStep(255);
            return task;
        }
        TmnlInfo tmnlInfo = task.getTmnlInfo();
        if (tmnlInfo.getProtocolParams() == null) {
            tmnlInfo.setProtocolParams(new HashMap<>());
        }
        for (BusinessObject object : objects) {
            int seq = Integer.parseInt(tmnlInfo.getProtocolParams().getOrDefault(SEQ, "0")) + 1;
            tmnlInfo.getProtocolParams().put(SEQ, Integer.toString(seq));
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(task.getCa());
            frame.write(seq);
            frame.writeBytes(object.getDevSn().getBytes(StandardCharsets.UTF_8));
            task.getSendMsgList().add(frame.toByteArray());
        }
        task.setStep(STEP_SENT);
        return task;
    }

    @Override
    public ProcessTask decode(ProcessTask task) {
        BusinessObject first = task.getTaskInfo().getTransModel().getBusinessObjectList().get(0);
        for (byte[] frame : task.getRecvMsgList()) {
            JSONObject item = new JSONObject();
            item.put("frame", MathUtil.parseBytes2Str(frame));
            first.getDataItemList().add(item.toJSONString());
        }
        task.getRecvMsgList().clear();
        task.setStep(255);
        return task;
    }
}
