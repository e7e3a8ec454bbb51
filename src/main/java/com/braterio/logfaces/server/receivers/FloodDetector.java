/*
 * Flags floods of matching log events by counting their timestamps in a sliding time window.
 * assertEvent first prunes timestamps older than window milliseconds by the TimeService clock. For
 * events that satisfy the criteria, it then records the logger timestamp and reports false once
 * more than queueSize are held, incrementing floodCount. Heartbeat notifications from the event
 * bus also prune the list, so it shrinks even when no events arrive.
 */
package com.braterio.logfaces.server.receivers;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.TimeServiceReal;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogOverflow;
import com.braterio.logfaces.server.core.TimeService;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.util.Utils;

import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

public class FloodDetector implements LogEventConsumer, Cloneable {
    private long id;
    private String name = "";
    private boolean enabled;
    private boolean created;
    private long window;
    private long floodCount;
    private int queueSize;
    /**
     * Logger timestamps of qualifying events, oldest first; detectFlood and handleLogEvent change
     * it only under the instance lock.
     */
    private LinkedList<Long> watchList;

    private CriteriaFilter criteria;
    private TimeService timeService;

    public FloodDetector() {
        id = Utils.getCounter();
        watchList = Lists.newLinkedList();
        timeService = new TimeServiceReal();
    }

    /**
     * The copy gets a fresh id, empty watch list, zero flood count and a real time service. Only
     * criteria, enabled, window and queue size are copied, and " (copy)" is appended to the name.
     */
    @Override
    public FloodDetector clone() {
        FloodDetector clone = new FloodDetector();
        if (hasCriteria()) {
            clone.setCriteria(criteria.clone());
        }

        clone.setEnabled(enabled);
        clone.setName(String.format("%s (copy)", name));
        clone.setWindow(window);
        clone.setQueueSize(queueSize);
        return clone;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * A missing or non-numeric window or size attribute makes the parse throw
     * NumberFormatException.
     */
    public void load(Element e) {
        setName(e.attributeValue("name"));
        setEnabled(Boolean.parseBoolean(e.attributeValue("enabled")));
        setWindow(Long.parseLong(e.attributeValue("window")));
        setQueueSize(Integer.parseInt(e.attributeValue("size")));

        criteria = new JexlCriteria();
        criteria.load(e);
    }

    public void save(Element parent) {
        Element element = parent.addElement("detector")
            .addAttribute("enabled", Boolean.toString(isEnabled()))
            .addAttribute("name", getName())
            .addAttribute("window", Long.toString(getWindow()))
            .addAttribute("size", Integer.toString(getQueueSize()));
        if (criteria != null) {
            criteria.save(element);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    @Subscribe
    public void handleLfsEvent(LfsEvent event) {
        // Pruning runs on any heartbeat, or on other notifications while enabled; exceptions are
        // discarded.
        if (event.is(LfsEvent.TYPE.HEARTBEAT) || enabled) {
            try {
                handleLogEvent(null);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean assertEvent(LogEvent event) {
        // true keeps the event; a disabled detector or one without rules flags nothing.
        if (!enabled || !hasCriteria()) {
            return true;
        }

        try {
            // Pruning happens for every event, matching or not, before the criteria test.
            handleLogEvent(event);

            if (!criteria.qualify(event)) {
                return true;
            }

            return detectFlood(event);
        } catch (Exception e) {
            // consider the event good, so it won't be dismissed
            return true;
        }
    }

    /**
     * The timestamp is added even when a flood is reported, so a burst keeps the detector tripped
     * until entries age out. Example: with queueSize 100, the 101st matching event inside the
     * window returns false.
     */
    private synchronized boolean detectFlood(LogEvent event) {
        if (event != null) {
            watchList.add(event.getLoggerTimeStamp());
        }

        if (watchList.size() > queueSize) {
            floodCount++;
            return false;
        }

        return true;
    }

    /**
     * The argument is ignored; entries at or before now minus window are dropped. E.g. with now
     * 100000 and window 60000, every timestamp up to 40000 is removed.
     */
    @Override
    public synchronized void handleLogEvent(LogEvent event) throws Exception {
        long now = timeService.getTime();

        while (!watchList.isEmpty() && watchList.getFirst() <= now - window) {
            watchList.removeFirst();
        }
    }

    @Override
    public void flush() throws Exception {
        watchList.clear();
    }

    @Override
    public int getQueueSize() {
        return queueSize;
    }

    @Override
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    @Override
    public void setOverflow(LogOverflow overflow) {
    }

    @Override
    public LogOverflow getOverflow() {
        return null;
    }

    /**
     * pause and resume only toggle enabled; the watch list is kept.
     */
    @Override
    public void pause() {
        enabled = false;
    }

    @Override
    public void resume() {
        enabled = true;
    }

    @Override
    public void setCriteria(CriteriaFilter criteria) {
        this.criteria = criteria;
        if (this.criteria != null) {
            this.criteria.prepare();
        }
    }

    @Override
    public CriteriaFilter getCriteria() {
        return criteria;
    }

    @Override
    public boolean hasCriteria() {
        // A filter with no rules counts as none, so assertEvent lets everything through.
        return criteria != null && !criteria.getRules().isEmpty();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getWindow() {
        return window;
    }

    public void setWindow(long window) {
        this.window = window;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getWatchlistSize() {
        return watchList.size();
    }

    /**
     * Returns a copy, so callers cannot change the watch list.
     */
    public List<Long> getWatchlist() {
        return Lists.newArrayList(watchList);
    }

    public TimeService getTimeService() {
        return timeService;
    }

    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    public long getFloodCount() {
        return floodCount;
    }

    public void setFloodCount(long floodCount) {
        this.floodCount = floodCount;
    }

    public long getId() {
        return id;
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }
}
