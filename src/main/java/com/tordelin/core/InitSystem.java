/*
 * Runs once the Spring context is refreshed and brings the node up in a fixed order. It first
 * joins the ZooKeeper registry and the leader election, then wires the event handler chains into a
 * listener, then copies configured limits into the static SiteInfo fields and restarts the
 * inspection and link-check Quartz jobs. Election and listener setup come first, and any exception
 * from them is rethrown as IllegalStateException, so a node that cannot register never reaches the
 * job start. SiteInfo is the shared state: its ip and fulPath are written here and read by the
 * election classes.
 */
package com.tordelin.core;

import com.tordelin.core.curator.ElectionService;
import com.tordelin.core.event.EventProcessChain;
import com.tordelin.core.event.EventType;
import com.tordelin.core.event.handlers.MsgRecHandler;
import com.tordelin.core.event.handlers.MsgSendHandler;
import com.tordelin.core.event.handlers.TaskRecvHandler;
import com.tordelin.core.event.handlers.TaskRespHandler;
import com.tordelin.core.event.listener.EventListener;
import com.tordelin.core.event.listener.EventLsnrManager;
import com.tordelin.core.event.listener.impl.SimpleEventListener;
import com.tordelin.core.quartz.InspectorJob;
import com.tordelin.core.quartz.LinkCheckJob;
import com.tordelin.curator.CuratorOps;
import com.tordelin.quartz.QuartzJobFactory;
import com.tordelin.utils.SpringContextUtil;

import java.net.InetAddress;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * <p>Description: 服务启动参数初始化</p>
 */
@Component
public class InitSystem implements ApplicationListener<ContextRefreshedEvent> {
    private static final Logger log = LoggerFactory.getLogger(InitSystem.class);


    @Autowired
    private CuratorOps curatorOps;

    /**
     * No default is given, so startup needs server.port; the port is zero-padded into this node's
     * registry path.
     */
    @Value("${server.port}")
    private int portServer;

    @Value("${dubbo.service.protocol.timeout:10}")
    private int timeout;

    /**
     * Size of the fixed thread pool that delivers /node change events to ElectionService.
     */
    @Value("${server.monitor.threads.num:4}")
    private int monitorThreads;

    @Value("${front.core.threadpool.name:FrontCore}")
    private String threadPoolName;

    @Value("${tmnl.timeout.min:15}")
    private int tmnlOfflineMin;

    @Value("${tmnl.concurrence.num:1}")
    private int tmnlConcurrence;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        log.info("[核心]系统即将初始化参数");
        try {
            //注册并启动zk选举
            electionInit();
            //初始化监听器
            eventListenerInit();
        } catch (Exception e) {
            log.error("[核心]调度选举失败,无法启动.失败原因为:", e);
            // Rethrowing ends this handler before the SiteInfo limits are set and before any
            // Quartz job is restarted.
            throw new IllegalStateException(e);
        }
        //获取Dubbo的timeout超时参数
        log.info("[核心]查询到规约插件的超时时间为[{}]", timeout);
        // These assignments overwrite SiteInfo's own initial values, so the defaults in the @Value
        // expressions win; for example, the plugin timeout becomes 10 when the property is absent.
        SiteInfo.protocolPluginTimeOut = timeout;
        //获取在线状态巡检任务的无数据离线周期
        log.info("[核心]在线状态巡检任务的无数据离线周期为[{}]分钟", tmnlOfflineMin);
        SiteInfo.tmnlOfflineMin = tmnlOfflineMin;
        //获取终端级任务的统一并行能力(非透传)
        log.info("[核心]终端级任务的统一并行能力为[{}],非透传能力", tmnlConcurrence);
        SiteInfo.tmnlConcurrence = tmnlConcurrence;
        //启动巡检任务
        QuartzJobFactory.restartWork(InspectorJob.class.getName());
        //启动链路检查任务
        QuartzJobFactory.restartWork(LinkCheckJob.class.getName());
        //打印所有定时任务至日志中
        log.info("[核心]查询所有定时任务如下[{}]", QuartzJobFactory.getAllWork());
    }

    /**
     * zookeeper选举
     */
    private void electionInit() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            SiteInfo.ip = addr.getHostAddress();//服务器的IP地址
            log.info("[核心]获取得到的服务器本机IP地址为[{}]", SiteInfo.ip);
        } catch (Exception e) {
            log.error("[核心]获取服务器本机IP地址出错,即将退出");
            System.exit(0);
        }
        SiteInfo.fulPath = new StringBuffer("/node").append("/").append(SiteInfo.ip).append(":").append(StringUtils.leftPad(Integer.toString(portServer), 5, "0")).toString();
        //启动zookeeper选举
        ElectionService eservice = new ElectionService();
        log.info("[核心]本节点开始对注册中心的地址[{}]进行监听", "/node");
        curatorOps = (CuratorOps) SpringContextUtil.getBean("curatorOps", curatorOps);
        // The /node cache starts before the election and before self-registration, so this node's
        // own creation below already arrives as a child event. BUILD_INITIAL_CACHE loads the
        // existing children before the call returns.
        curatorOps.setMonitor("/node", PathChildrenCache.StartMode.BUILD_INITIAL_CACHE, eservice, Executors.newFixedThreadPool(monitorThreads));
        eservice.startElection();
        log.info("[核心]本节点开始向注册中心注册自身[{}]", SiteInfo.fulPath);
        // The node is ephemeral, so ZooKeeper deletes it when the session ends, and the other
        // nodes see a removed child.
        curatorOps.createNode(SiteInfo.fulPath, CreateMode.EPHEMERAL, null);
    }

    /**
     * 初始化监听器
     */
    private void eventListenerInit() {
        log.info("[核心]本节点开始启动处理线程池,名称为[{}]", threadPoolName);
        EventListener listener = new SimpleEventListener(threadPoolName);
        //创建任务接收处理链
        EventProcessChain taskChain = new EventProcessChain();
        taskChain.add(new TaskRecvHandler());//任务接收
        taskChain.add(new MsgSendHandler());//任务报文下发
        // Each event type maps to its own chain on the same listener; the TASK_RESP chain below
        // holds only the response handler.
        listener.registerEvent(EventType.TASK_RECV, taskChain);
        //创建报文接收处理链
        EventProcessChain msgChain = new EventProcessChain();
        msgChain.add(new MsgRecHandler());//报文接收处理过程
        // This is a separate MsgSendHandler instance from the one in the task chain.
        msgChain.add(new MsgSendHandler());//任务报文下发
        listener.registerEvent(EventType.MSG_RECV, msgChain);
        //创建任务返回处理链
        EventProcessChain taskRspChain = new EventProcessChain();
        taskRspChain.add(new TaskRespHandler());
        listener.registerEvent(EventType.TASK_RESP, taskRspChain);
        //将该监听器注册到系统中
        EventLsnrManager.registerEventListener(listener);
    }
}
