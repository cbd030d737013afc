/*
 * Builds a singly linked chain of handlers in the order they are added and starts each event at
 * the first one; each handler decides whether to call its next.
 */
package com.tordelin.core.event;

import java.util.ArrayList;
import java.util.List;

public class EventProcessChain {

    private List<EventProcess> processes = new ArrayList<>();


    public void add(EventProcess process) {
        if (processes.size() > 0) {
            EventProcess pre = processes.get(processes.size() - 1);
            pre.setNext(process);
        }

        processes.add(process);
    }

    public void work(EventSource es) {
        if (processes.size() > 0) {
            processes.get(0).work(es);
        }
    }
}
