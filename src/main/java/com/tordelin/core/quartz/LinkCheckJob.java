/*
 * Marks terminals online or offline from their link records and publishes each change. Start-up
 * registers the job with QuartzJobFactory on a cron built from the interval property. Each run of
 * execute takes every slot in SiteInfo.slots in parallel and loads that slot's terminals through
 * getAllTmnlInfos. It then looks up each terminal's TmnlLinkInfo by address. When the online flag
 * flips, it saves the terminal record and sends a LinkState JSON message, keyed by the terminal
 * address, through linkChgProd. The repository and producer fields are reassigned through
 * SpringContextUtil.getBean before use.
 */
package com.tordelin.core.quartz;

import com.alibaba.fastjson.JSON;
import com.tordelin.core.SiteInfo;
import com.tordelin.core.kafka.LinkChgProd;
import com.tordelin.core.redis.TmnlInfoRepository;
import com.tordelin.core.redis.TmnlLinkInfoRepository;
import com.tordelin.model.archives.TmnlInfo;
import com.tordelin.model.link.LinkState;
import com.tordelin.model.link.TmnlLinkInfo;
import com.tordelin.quartz.QuartzJobFactory;
import com.tordelin.quartz.ScheduleJob;
import com.tordelin.utils.SpringContextUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Configuration;

/**
 * 终端在线巡检JOB<br>
 * 依赖外围配置参数{quartz.job.linkcheck.interval}<br>
 * 依赖核心参数{SiteInfo.tmnlOfflineMin}
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
@Configuration
@ConditionalOnBean(QuartzJobFactory.class)
public class LinkCheckJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(LinkCheckJob.class);
    @Autowired
    private TmnlInfoRepository tmnlInfoRepository;
    @Autowired
    private TmnlLinkInfoRepository tmnlLinkInfoRepository;
    @Autowired
    private LinkChgProd linkChgProd;
    @Value("${quartz.job.linkcheck.interval:1}")
    private String interval;

    /**
     * Runs once after field injection, so the job is registered as soon as this bean is created,
     * with its class name as both job name and group.
     */
    @PostConstruct
    private void addWork() {
        ScheduleJob job = new ScheduleJob();
        job.setName(LinkCheckJob.class.getName());
        job.setGroup(LinkCheckJob.class.getName());
        job.setDesc("终端在线巡检");
        job.setClazz(LinkCheckJob.class);
        // 每N分钟运行
        job.setCron(String.format("0 */%s * * * ?", interval));
        job.setStatus(0);

        log.info("[核心]终端在线巡检的时间CRON表达式为[{}]", job.getCron());
        QuartzJobFactory.addWork(job);
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.info("[核心]开始执行新一轮的在线状态巡检任务");
        tmnlInfoRepository = (TmnlInfoRepository) SpringContextUtil.getBean("tmnlInfoRepository", tmnlInfoRepository);

        try {
            SiteInfo.slots.parallelStream().forEach(slot -> {
                Map<String, TmnlInfo> tmnlInfos = getAllTmnlInfos(slot);
                // A null map means the slot has no terminals, so nothing is done for it.
                if (tmnlInfos == null) {
                    return;
                }

                // 遍历匹配
                for (String tmnlAddr : tmnlInfos.keySet()) {
                    // The try sits inside the loop, so an exception for one terminal is logged and
                    // the rest of the slot still runs. A null commTime on a HEARTBEAT or LOGIN
                    // record is one such case.
                    try {
                        if (StringUtils.isEmpty(tmnlAddr)) {
                            continue;
                        }
                        TmnlInfo tmnlInfo = tmnlInfos.get(tmnlAddr);

                        tmnlLinkInfoRepository = (TmnlLinkInfoRepository) SpringContextUtil
                                .getBean("tmnlLinkInfoRepository", tmnlLinkInfoRepository);
                        Optional<TmnlLinkInfo> linkOp = tmnlLinkInfoRepository.findById(tmnlAddr);
                        // With no link record, only the stored flag is cleared, and no LinkState
                        // message is sent, unlike the other offline paths.
                        if (!linkOp.isPresent()) {
                            // TmnlLinkInfo不存在,置为离线
                            if (tmnlInfo.isOnline()) {
                                tmnlInfo.setOnline(false);
                                tmnlInfoRepository.save(tmnlInfo);
                            }
                            continue;
                        }
                        TmnlLinkInfo linkInfo = linkOp.get();

                        linkChgProd = (LinkChgProd) SpringContextUtil.getBean("linkChgProd", linkChgProd);
                        // A record without a link type leaves the terminal unchanged.
                        if (linkInfo.getLinkType() == null) {
                            continue;
                        }
                        switch (linkInfo.getLinkType()) {
                        // HEARTBEAT and LOGIN share the timeout rule. With tmnlOfflineMin 15 at
                        // 10:30, a commTime of 10:14 is before the 10:15 cutoff, so the terminal
                        // goes offline. A commTime of exactly 10:15 is not before it, so the
                        // terminal counts as online.
                        case HEARTBEAT:
                        case LOGIN:
                            /*
                             * 根据系统设定最大超时阈值判断
                             */
                            if (linkInfo.getCommTime().isBefore(LocalDateTime.now().minusMinutes(SiteInfo.tmnlOfflineMin))) {
                                // Saves and messages happen only on a transition, so a terminal
                                // that is already offline produces no repeat message on later
                                // runs.
                                if (tmnlInfo.isOnline()) {
                                    log.info("[核心]发现终端[{}]地址[{}][{}]链路状态因无心跳发生变更,在线->离线", tmnlInfo.getDevSn(),
                                            linkInfo.getSa(), linkInfo.getTmnlIp());
                                    tmnlInfo.setOnline(false);
                                    // 保存离线状态
                                    tmnlInfoRepository.save(tmnlInfo);

                                    // 发送给链路状态改变Topic
                                    LinkState state = new LinkState(tmnlAddr, linkInfo.getTmnlIp());
                                    state.setChgTime(LocalDateTime.now());
                                    state.setOnlineStatus(false);
                                    state.setLastCommTime(linkInfo.getCommTime());
                                    // The payload carries the change time, the new status and the
                                    // link's last communication time. The terminal address is the
                                    // message key.
                                    linkChgProd.send(tmnlAddr, JSON.toJSONString(state));
                                }
                            } else {
                                // Going online also copies the IP and port from the link record
                                // into the terminal record, while the offline paths keep the last
                                // stored values.
                                if (!tmnlInfo.isOnline()) {
                                    log.info("[核心]发现终端ID[{}]终端地址[{}]IP地址[{}]链路状态变更,离线->在线", tmnlInfo.getDevSn(),
                                            linkInfo.getSa(), linkInfo.getTmnlIp());
                                    tmnlInfo.setOnline(true);
                                    tmnlInfo.setTmnlIp(linkInfo.getTmnlIp());
                                    tmnlInfo.setTmnlPort(linkInfo.getTmnlPort());
                                    tmnlInfoRepository.save(tmnlInfo);

                                    // 发送给链路状态改变Topic
                                    LinkState state = new LinkState(tmnlAddr, linkInfo.getTmnlIp());
                                    state.setChgTime(LocalDateTime.now());
                                    state.setOnlineStatus(true);
                                    state.setLastCommTime(linkInfo.getCommTime());
                                    linkChgProd.send(tmnlAddr, JSON.toJSONString(state));
                                }
                            }
                            break;
                        // EXIT forces offline whatever the commTime, since a closed link is not
                        // subject to the timeout.
                        case EXIT:
                            if (tmnlInfo.isOnline()) {
                                log.info("[核心]发现终端ID[{}]终端地址[{}]IP地址[{}]链路状态因链路断开发生变更,在线->离线", tmnlInfo.getDevSn(),
                                        linkInfo.getSa(), linkInfo.getTmnlIp());
                                tmnlInfo.setOnline(false);
                                // 保存离线状态
                                tmnlInfoRepository.save(tmnlInfo);

                                // 发送给链路状态改变Topic
                                LinkState state = new LinkState(tmnlAddr, linkInfo.getTmnlIp());
                                state.setChgTime(LocalDateTime.now());
                                state.setOnlineStatus(false);
                                state.setLastCommTime(linkInfo.getCommTime());
                                linkChgProd.send(tmnlAddr, JSON.toJSONString(state));
                            }
                            break;
                        // Any other link type leaves the terminal as it is.
                        default:
                            break;
                        }

                    } catch (Exception e1) {
                        log.error("[核心]终端在线巡检[{}]异常", tmnlAddr, e1);
                    }
                }
            });

        } catch (Exception e) {
            // An exception escaping a slot's lambda, for example from getAllTmnlInfos, surfaces
            // through the parallel stream and is logged here instead of being thrown to Quartz.
            log.error("[核心]终端在线巡检线程异常", e);
        }
    }

    /**
     * Returns null rather than an empty map when the slot has no terminals, and a null repository
     * result counts as empty. Entries are keyed by getSa, and when two terminals share an sa the
     * first one found is kept. A null or empty key is skipped by the loop in execute.
     */
    private Map<String, TmnlInfo> getAllTmnlInfos(int slot) {
        tmnlInfoRepository = (TmnlInfoRepository) SpringContextUtil.getBean("tmnlInfoRepository", tmnlInfoRepository);
        List<TmnlInfo> tmnlInfos = new ArrayList<>();
        tmnlInfos.addAll(Optional.ofNullable(tmnlInfoRepository.findBySlot(slot)).orElse(new ArrayList<>()));

        if (tmnlInfos.size() == 0) {
            return null;
        }
        // 转换为MAP
        return tmnlInfos.stream()
                .collect(Collectors.toMap(TmnlInfo::getSa, info -> info, (tmnlA, tmnlB) -> tmnlA));
    }
}
