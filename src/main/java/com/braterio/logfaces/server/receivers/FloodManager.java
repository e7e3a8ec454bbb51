/*
 * Holds one shared set of flood detectors, keyed by id, and lets a log event through only when
 * every detector accepts it. load reads the detectors from a "flood" element of the configuration
 * and sets initialized. save writes the whole set back, and terminate empties it and clears
 * initialized. Until load has run, and again after terminate, all events pass and save does
 * nothing. pause, resume and flush are passed on to each detector in ascending id order.
 */
package com.braterio.logfaces.server.receivers;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.conf.Configurator;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogOverflow;
import com.braterio.logfaces.server.core.PivotNode;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;

import java.util.Collection;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;

public class FloodManager implements LogEventConsumer, PivotNode
{
  private static FloodManager instance;

  private final Logger        log         = LogManager.getLogger(getClass());

  /**
   * the active flood detector instances.
   */
  private Map<Long, FloodDetector> detectors = Maps.newTreeMap();

  /**
   * Set only by load and cleared by terminate; it gates both assertEvent and save.
   */
  private boolean             initialized;

  /**
   * Read from the enabled attribute on load; when there is no flood element it keeps its previous
   * value, which is false for a new instance.
   */
  private boolean             enabled;

  public static FloodManager getInstance()
  {
    if (instance == null)
      instance = new FloodManager();
    return instance;
  }

  @Override
  public void load(Element context)
  {
    Element root = (Element)context.selectSingleNode("flood");
    // Without a flood element the manager still counts as initialized, so a later save writes a
    // new element from the detectors already held.
    if (root == null)
    {
      initialized = true;
      log.info("flood manager initialized with [" + detectors.size() + "] detectors");
      return;
    }
    try
    {
      enabled = Boolean.parseBoolean(root.attributeValue("enabled"));
    }
    catch (Exception ignore)
    {
      enabled = true;
    }
    // Loaded detectors are added to those already in the map rather than replacing the whole set.
    for (Node node : root.selectNodes("detector"))
    {
      Element e = (Element)node;
      FloodDetector fd = new FloodDetector();
      fd.load(e);
      detectors.put(fd.getId(), fd);
    }
    initialized = true;
    log.info("flood manager initialized with [" + detectors.size() + "] detectors");
  }

  @Override
  public void save(Element context)
  {
    // Skipping before load keeps a configuration that was never read from being overwritten with
    // an empty detector list.
    if (!initialized || Configurator.isImmutable())
      return;
    Element root = (Element)context.selectSingleNode("flood");
    if (root != null)
    {
      // The old element is removed and rebuilt, so detectors deleted since load do not survive in
      // the saved configuration.
      context.remove(root);
    }
    root = context.addElement("flood");
    root.addAttribute("enabled", Boolean.toString(enabled));

    for (FloodDetector fd : getInstance().getDetectors())
    {
      Element element = root.addElement("detector")
          .addAttribute("enabled", Boolean.toString(fd.isEnabled()))
          .addAttribute("name", fd.getName())
          .addAttribute("window", Long.toString(fd.getWindow()))
          .addAttribute("size", Integer.toString(fd.getQueueSize()));
      fd.getCriteria().save(element);
    }
  }

  @Override
  public void terminate()
  {
    detectors.clear();
    initialized = false;
    log.info("flood manager terminated");
  }

  @Override
  public String getName()
  {
    return "Flood handler";
  }

  @Override
  public boolean isInternal()
  {
    return true;
  }

  @Override
  public boolean pivotThrough(LogEvent event)
  {
    // As a pivot node, an event goes on only when the flood check accepts it.
    return assertEvent(event);
  }

  @Override
  public boolean isEnabled()
  {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
    log.info(String.format("flood manager is %s", enabled ? "enabled" : "disabled"));
  }

  @Override
  public Map<String, String> getPivotArgs()
  {
    return Maps.newHashMap();
  }

  @Override
  public void setPivotArgs(Map<String, String> args)
  {
  }

  /**
   * the pivot-ID of this component.
   */
  @Override
  public int getPluginID()
  {
    return -1;
  }

  @Override
  public void setPluginID(int pid)
  {
  }

  public FloodDetector newDetector()
  {
    FloodDetector detector = new FloodDetector();
    detector.setName("My flood detector");
    // New detectors start with a window of 60000, a queue size of 100 and a single rule matching
    // events whose level is below INFO.
    detector.setWindow(60000L);
    detector.setQueueSize(100);
    detector.setEnabled(true);
    detector.setCreated(true);
    detectors.put(detector.getId(), detector);

    CriteriaFilter criteria = new JexlCriteria();
    criteria.addRule().addCondition(EventAttribute.loggerLevel, Operation.less, LfsLevel.INFO.toString());
    detector.setCriteria(criteria);
    return detector;
  }

  public FloodDetector newDetector(int id)
  {
    // A copy of that detector is made, or a blank one if the id is unknown.
    FloodDetector detector = getDetector(id);
    detector = (detector != null ? detector.clone() : new FloodDetector());
    detector.setCreated(true);
    detectors.put(detector.getId(), detector);
    return detector;
  }

  @Override
  public boolean assertEvent(LogEvent event)
  {
    if (!enabled || !initialized)
      return true;

    // Stops at the first detector, in id order, that rejects the event; later detectors never see
    // it.
    for (FloodDetector detector : detectors.values())
      if (!detector.assertEvent(event))
        return false;

    return true;
  }

  @Override
  public void handleLogEvent(LogEvent event) throws Exception
  {
  }

  @Override
  public void flush() throws Exception
  {
    for (FloodDetector detector : detectors.values())
      detector.flush();
  }

  @Override
  public int getQueueSize()
  {
    return 0;
  }

  @Override
  public void setQueueSize(int queueSize)
  {
  }

  @Override
  public void setOverflow(LogOverflow overflow)
  {
  }

  @Override
  public LogOverflow getOverflow()
  {
    return null;
  }

  @Override
  public void pause()
  {
    for (FloodDetector detector : detectors.values())
      detector.pause();
  }

  @Override
  public void resume()
  {
    for (FloodDetector detector : detectors.values())
      detector.resume();
  }

  @Override
  public void setCriteria(CriteriaFilter criteria)
  {
  }

  @Override
  public CriteriaFilter getCriteria()
  {
    return null;
  }

  @Override
  public boolean hasCriteria()
  {
    return false;
  }

  public void addDetector(FloodDetector fd)
  {
    detectors.put(fd.getId(), fd);
  }

  public void removeDetector(long id)
  {
    detectors.remove(id);
  }

  public FloodDetector getDetector(long id)
  {
    return detectors.get(id);
  }

  public FloodDetector getDetector(String id)
  {
    // A null or non-numeric id makes parseLong throw, and the lookup then gives null, just as an
    // unknown id does.
    try
    {
      return detectors.get(Long.parseLong(id));
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public Collection<FloodDetector> getDetectors()
  {
    // This is the map's live values view, so detectors added or removed later show up in it.
    return detectors.values();
  }
}
