/*
 * Keeps one shared list of log receivers built from a hub configuration file of
 * receiver.N.key=value lines. initialize reads the file through parseConfig, which groups the keys
 * by N. It then builds each receiver via addReceiver and makeReceiver, which picks the class from
 * the type and protocol options; a receiver that fails to build is logged and skipped. terminate
 * shuts every receiver down, writes their options back with save, then empties the list, so
 * restart round-trips the current receivers through the file. The initialized flag makes a
 * repeated initialize or terminate do nothing.
 */
package com.braterio.logfaces.server.receivers;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.conf.Configurator;
import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogReceiver;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.ReceiverHub;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.lic.LicenseManager;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Hub implements ReceiverHub
{
  private static Logger               log = LogManager.getLogger(Hub.class);

  private static Hub                  instance;

  /**
   * List order decides the receiver numbers that save writes.
   */
  private List<LogReceiver>           receivers   = Lists.newArrayList();

  private boolean                     initialized;

  private Hub()
  {
  }

  public static Hub getInstance()
  {
    if (instance == null)
      instance = new Hub();
    return instance;
  }

  /**
   * initialize configured receivers.
   */
  @Override
  public void initialize() throws Exception
  {
    if (initialized)
      return;

    // resolve configuration of receivers
    List<Options> list = parseConfig();

    for (Options options: list)
    {
      try
      {
        addReceiver(options);
      }
      catch (Exception e)
      {
        log.error(String.format("failed to build receiver %s, %s", options.getString(Constants.TYPE), options.getString(Constants.PROTOCOL)));
      }
    }

    initialized = true;
  }

  /**
   * shutdown all configured receivers.
   */
  @Override
  public void terminate()
  {
    if (!initialized)
      return;
    // Each shutdown failure, an Error included, is only logged, so one receiver cannot stop the
    // rest from shutting down or the configuration from being saved.
    for (LogReceiver receiver: receivers)
    {
      try
      {
        receiver.shutdown(false);
      }
      catch (Throwable e)
      {
        log.warn(String.format("%s didn't shut down properly", receiver), e);
      }
    }
    try
    {
      // Saving has to come before the list is cleared, since save reads each receiver's options
      // from it.
      save();
    }
    catch (Exception e)
    {
      log.error("unable to persist hub configuration", e);
    }

    receivers.clear();

    initialized = false;

    log.info("hub terminated");
  }

  /**
   * write hub configuration to the hub configuration file.
   */
  @Override
  public void save() throws Exception
  {
    if (Configurator.isImmutable())
      return;

    Options options = new Options();

    // Receivers are numbered from 1 in list order; a port key of the first receiver, for example,
    // is written as receiver.1.port.
    int number = 0;
    for (LogReceiver receiver: receivers)
    {
      number++;
      Options ro = receiver.getOptions();
      for (String key: Lists.newArrayList(ro.getKeys()))
      {
        Object value = ro.getProperty(key);
        options.setProperty(String.format("receiver.%d.%s", number, key), value);
      }
    }
    options.save(Environment.getHubConfigFileName());
  }

  /**
   * whether or not hub was properly initialized.
   */
  @Override
  public boolean isInitialized()
  {
    return initialized;
  }

  /**
   * restart all receivers.
   */
  @Override
  public void restart() throws Exception
  {
    terminate();
    // initialize then reads back the file terminate has just written; when the configuration is
    // immutable nothing was written, and the file on disk is used as it stands.
    initialize();
  }

  /**
   * retrieve number of active client connections.
   */
  @Override
  public int getTotalConnections()
  {
    int count = 0;
    for (LogReceiver receiver: receivers)
    {
      count += receiver.getNumberOfConnections();
    }
    return count;
  }

  /**
   * set maximum number of client connections for each log receiver.
   */
  @Override
  public void setMaxConnections(int maxConnections)
  {
    for (LogReceiver receiver: receivers)
    {
      receiver.setMaxConnections(maxConnections);
    }
  }

  /**
   * expose a copy of the receiver references.
   */
  @Override
  public List<LogReceiver> getReceivers()
  {
    return Lists.newArrayList(receivers);
  }

  /**
   * instantiate a new receiver using given receiver options.
   */
  @Override
  public LogReceiver addReceiver(Options options) throws Exception
  {
    LogReceiver receiver = makeReceiver(options);
    receivers.add(receiver);
    return receiver;
  }

  @Override
  public LogReceiver makeReceiver(Options options) throws Exception
  {
    Class<?> cls = resolveReceiverClass(options);
    LogReceiver receiver = (LogReceiver)cls.getDeclaredConstructor().newInstance();
    // Each new receiver starts with the licensed number of applications as its connection limit.
    receiver.setMaxConnections(LicenseManager.getInstance().getNofApplicationsAllowed());
    // A receiver whose options are rejected is still returned and, through addReceiver, still
    // added to the list.
    try
    {
      receiver.setOptions(options);
    }
    catch (Exception x)
    {
      // options rejected by the receiver are ignored
    }
    return receiver;
  }

  /**
   * remove receiver specified by given configuration data.
   */
  @Override
  public LogReceiver removeReceiver(Object id)
  {
    LogReceiver receiver = getReceiver(id);
    if (receiver == null)
      return null;
    // The receiver is shut down with true, unlike terminate's false, before it leaves the list; an
    // id matching nothing returns null and changes nothing.
    receiver.shutdown(true);
    receivers.remove(receiver);
    return receiver;
  }

  /**
   * retrieve a log receiver identified by given identifier.
   */
  @Override
  public LogReceiver getReceiver(Object id)
  {
    for (LogReceiver receiver: receivers)
    {
      // Matching uses equals on each receiver's id, so the argument must be equal under that id's
      // type; the first match in list order wins.
      if (receiver.getId().equals(id))
        return receiver;
    }
    return null;
  }

  /**
   * resolve receiver class to instantiate from the configured type and
   * protocol.
   */
  @SuppressWarnings("incomplete-switch")
  private Class<?> resolveReceiverClass(Options options) throws Exception
  {
    // valueOf throws for a name outside ReceiverType, and initialize then logs that receiver as
    // failed to build.
    ReceiverType type = ReceiverType.valueOf(options.getString(Constants.TYPE));

    switch (type)
    {
      case log4j:
        Protocol proto = Protocol.valueOf(options.getString(Constants.PROTOCOL));
        // Only a protocol that is neither TCP nor SSL gets the UDP receiver; every other log4j
        // protocol gets the TCP receiver.
        return !proto.isTCP() && !proto.isSsl() ? UdpReceiver.class : TcpReceiver.class;
      case servlet:
        return ServletReceiver.class;
      case syslog:
        return SyslogReceiver.class;
      case dropzone:
        return DropZone.class;
    }

    // Reached for any ReceiverType value without a case above.
    throw new Exception(String.format("receiver '%s' for protocol '%s' not supported", type, options.getString(Constants.PROTOCOL)));
  }

  /**
   * parse hub-configuration line-by-line (receiver.0.type=, receiver.0.protocol=, receiver.0.port=, ...).
   */
  @Override
  public List<Options> parseConfig() throws Exception
  {
    Options options = new Options();
    File file = new File(Environment.getHubConfigFileName());
    if (!file.exists())
    {
      log.warn("no receivers defined for this hub");
      return Lists.newArrayList();
    }
    options.load(file);

    // Keyed by the numeric index, so receivers come back in ascending index order whatever their
    // line order in the file, and gaps vanish: indexes 5 and 2 give a list of two, index 2 first.
    Map<Integer, Options> map = Maps.newTreeMap();
    for (String key: Lists.newArrayList(options.getKeys()))
    {
      String[] split = StringUtils.split(key, ".");
      // Only keys of exactly three dot-separated parts are used, and the first part is not
      // checked; a key such as receiver.0.a.b is logged and skipped.
      if (split == null || split.length != 3)
      {
        log.warn("corrupted line in hub configuration");
      }
      else
      {
        // A middle part that is not a number makes parseInt throw, which ends parseConfig, and so
        // initialize, with that exception.
        int index = Integer.parseInt(split[1]);
        Options zo = map.get(index);
        if (zo == null)
        {
          zo = new Options();
          map.put(index, zo);
        }
        zo.setProperty(split[2], options.getString(key));
      }
    }
    return Lists.newArrayList(map.values());
  }
}
