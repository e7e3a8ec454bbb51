/*
 * Drops log events that match a configured criteria filter, acting as an internal pivot node. A
 * process-wide instance comes from getInstance. load reads the "blacklist" element into a
 * JexlCriteria and marks the node initialized, after which pivotThrough lets an event pass only
 * when it does not qualify. setCriteria can swap the filter at runtime, and save writes the flag
 * and filter back unless the configuration is immutable.
 */
package com.braterio.logfaces.server.receivers;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.conf.Configurator;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.PivotNode;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

public class BlackList implements PivotNode {
    private static BlackList instance;

    private CriteriaFilter criteria;
    private final Logger log = LogManager.getLogger(BlackList.class.getName());

    private boolean initialized;
    private boolean enabled;

    public static BlackList getInstance() {
        if (instance == null) {
            instance = new BlackList();
        }
        return instance;
    }

    @Override
    public boolean isInternal() {
        return true;
    }

    /**
     * Returning true lets the event through. Every event passes while the node is disabled, not
     * loaded, terminated or without a filter; otherwise an event that matches the criteria returns
     * false and is dropped.
     */
    @Override
    public boolean pivotThrough(LogEvent event) {
        if (!enabled || !initialized || criteria == null) {
            return true;
        }
        return !criteria.qualify(event);
    }

    @Override
    public void load(Element parent) {
        // The element is optional. Without it no filter is built, yet the node is still marked
        // initialized, so pivotThrough passes everything.
        Element e = (Element) parent.selectSingleNode("blacklist");
        if (e != null) {
            try {
                // Boolean.parseBoolean yields false for a missing or non-"true" attribute, so an
                // element without enabled leaves the list off.
                enabled = Boolean.parseBoolean(e.attributeValue("enabled"));
            } catch (Exception ex) {
                enabled = true;
            }

            criteria = new JexlCriteria();
            criteria.load(e);
            criteria.prepare();
        }
        initialized = true;
        log.info(String.format("blacklist initialized with criteria: %s", criteria));
    }

    @Override
    public void save(Element parent) {
        if (!initialized || Configurator.isImmutable()) {
            return;
        }

        // Any existing element is removed first, so repeated saves leave a single blacklist
        // element.
        Element root = (Element) parent.selectSingleNode("blacklist");
        if (root != null) {
            parent.remove(root);
        }

        root = parent.addElement("blacklist");
        root.addAttribute("enabled", Boolean.toString(enabled));
        if (criteria != null) {
            criteria.save(root);
        }
    }

    @Override
    public void terminate() {
        // Only the initialized flag is cleared; the filter and the enabled flag stay.
        initialized = false;
        log.info("black list terminated");
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        log.info(String.format("blacklist is %s", enabled ? "enabled" : "disabled"));
    }

    @Override
    public Map<String, String> getPivotArgs() {
        return Maps.newHashMap();
    }

    @Override
    public void setPivotArgs(Map<String, String> args) {
    }

    @Override
    public String getName() {
        return "Black list handler";
    }

    @Override
    public int getPluginID() {
        return -1;
    }

    @Override
    public void setPluginID(int pid) {
    }

    public CriteriaFilter getCriteria() {
        return criteria;
    }

    public void setCriteria(CriteriaFilter filter) {
        this.criteria = filter;
        // A null or rule-less filter turns the list off and leaves initialized unchanged. A filter
        // with rules is prepared and both flags are set, so it takes effect at once.
        if (criteria == null || criteria.getRules().isEmpty()) {
            enabled = false;
        } else {
            criteria.prepare();
            this.initialized = true;
            this.enabled = true;
        }
    }
}
