/*
 * Wraps the Curator client for node create, exists, list, read and write calls, and for child-node
 * watches. Each call catches every exception, logs it and returns a fallback (nothing, false, an
 * empty list or null). Because of this, callers cannot tell a failure from a missing node or an
 * empty result.
 */
package com.tordelin.curator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 注册中心节点操作,失败时记录日志并返回空值
 */
@Component("curatorOps")
public class CuratorOps {
    private static final Logger log = LoggerFactory.getLogger(CuratorOps.class);

    @Autowired
    private CuratorFramework curator;

    /**
     * 创建节点及缺失的父节点,data为null时节点数据即为null
     */
    public void createNode(String path, CreateMode mode, byte[] data) {
        try {
            // Missing parents are created on the way; an existing node makes the call fail, and
            // that failure is only logged.
            curator.create().creatingParentsIfNeeded().withMode(mode).forPath(path, data);
        } catch (Exception e) {
            log.error("[核心]创建节点[{}]失败", path, e);
        }
    }

    public boolean checkExists(String path) {
        try {
            // checkExists yields a Stat, or null when the node is absent.
            return curator.checkExists().forPath(path) != null;
        } catch (Exception e) {
            log.error("[核心]查询节点[{}]失败", path, e);
            return false;
        }
    }

    public List<String> getChildPath(String path) {
        try {
            return curator.getChildren().forPath(path);
        } catch (Exception e) {
            log.error("[核心]查询节点[{}]的子节点失败", path, e);
            return new ArrayList<>();
        }
    }

    public byte[] getData(String path) {
        try {
            // A null return means the read failed, for example because the node is missing.
            return curator.getData().forPath(path);
        } catch (Exception e) {
            log.error("[核心]读取节点[{}]失败", path, e);
            return null;
        }
    }

    public void setData(String path, byte[] data) {
        try {
            curator.setData().forPath(path, data);
        } catch (Exception e) {
            log.error("[核心]写入节点[{}]失败", path, e);
        }
    }

    /**
     * 在线程池上监听path的子节点,每个事件交给回调
     */
    public void setMonitor(String path, PathChildrenCache.StartMode mode, CallBack callBack, ExecutorService pool) {
        // true caches node data with each event and false means the data is not decompressed;
        // listener calls run on the given pool.
        PathChildrenCache cache = new PathChildrenCache(curator, path, true, false, pool);
        // Events go through handle, which is synchronized, so one callback sees its events one at
        // a time even on a pool with several threads.
        cache.getListenable().addListener((client, event) -> callBack.handle(event));
        try {
            cache.start(mode);
        } catch (Exception e) {
            log.error("[核心]监听节点[{}]失败", path, e);
        }
    }
}
