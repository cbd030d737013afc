package com.tordelin.core;

import com.tordelin.model.archives.PrtlTypeEnum;
import com.tordelin.model.task.internal.ProcessTask;
import com.tordelin.protocol.IProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.common.utils.ConcurrentHashSet;

/**
 * <p>Description: 初始服务基础信息</p>
 */
public class SiteInfo {
    /**
     * 本节点ip
     */
    public static String ip = "";
    /**
     * 本节点注册中心完整地址
     */
    public static String fulPath = "";

    /**
     * 负责处理的哈希槽列表
     */
    public static List<Integer> slots = new ArrayList<Integer>();

    /**
     * 负责处理的终端地址集合
     */
    public static ConcurrentHashSet<String> tmnlAddrSet = new ConcurrentHashSet<>();


    /**
     * 正在处理的终端级任务
     */
    public static ConcurrentHashMap<String, ProcessTask> tasks = new ConcurrentHashMap<>();


    /**
     * 插件的实例化暂存map
     */
    public static Map<PrtlTypeEnum, IProtocol> protocolPlugin = new HashMap<>();

    /**
     * 获取到Dubbo的超时时间
     */
    public static int protocolPluginTimeOut = 5000;

    /**
     * 无数据离线周期
     */
    public static int tmnlOfflineMin = 15;

    /**
     * 终端并行能力
     */
    public static int tmnlConcurrence = 1;
}
