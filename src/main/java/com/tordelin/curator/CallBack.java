/*
 * Passes one child-node event at a time to run: handle stores the event and then calls run on the
 * same thread, and run reads it back through getEvent.
 */
package com.tordelin.curator;

import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;

/**
 * 子节点变化的回调,run()处理getEvent()给出的事件
 */
public abstract class CallBack implements Runnable {

    private PathChildrenCacheEvent event;

    public PathChildrenCacheEvent getEvent() {
        return event;
    }

    /**
     * 同一回调的事件逐个处理,处理中的事件不会被下一个覆盖
     */
    public synchronized void handle(PathChildrenCacheEvent event) {
        this.event = event;
        run();
    }
}
