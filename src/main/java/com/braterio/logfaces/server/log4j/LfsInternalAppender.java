/*
 * Feeds the server's own log4j events back into its routing pipeline. The plugin factory builds
 * the appender, and start looks up the shared event factory and router and resolves the local host
 * name. Then append converts each event, tags it with the internal domain and host name, and hands
 * it to the router. Events that arrive while the appender is not started are dropped, and any
 * failure during conversion or routing is swallowed.
 */
package com.braterio.logfaces.server.log4j;

import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.core.LogEventFactory;
import com.braterio.logfaces.server.receivers.Router;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name="LFS", category="Core", elementType="appender", printObject = true)
public class LfsInternalAppender extends AbstractAppender {
    private Router router;
    private LogEventFactory factory;
    private String hostName = Constants.LOCALHOST;

    private LfsInternalAppender(Filter filter) {
        // No layout is passed, which matches requiresLayout returning false; the true flag tells
        // log4j to ignore exceptions raised inside this appender.
        super("LFS", filter, null, true , Property.EMPTY_ARRAY);
    }

    @PluginFactory
    public static LfsInternalAppender createAppender(@PluginElement("Filters") Filter filter) {
        return new LfsInternalAppender(filter);
    }

    @Override
    public void start() {
        factory = LogEventFactory.getInstance();
        router = Router.getInstance();
        // If the local host cannot be resolved, the name stays at the localhost constant.
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // ignore
        }
        setStarted();
    }

    @Override
    public boolean stop(long timeout, TimeUnit timeUnit) {
        setStopped();
        return true;
    }

    @Override
    public void append(LogEvent event) {
        if (isStarted()) {
            try {
                com.braterio.logfaces.server.core.LogEvent lfsEvent = factory.make(event, true);
                lfsEvent.setDomainName(Constants.INTERNAL_DOMAIN);
                lfsEvent.setHostName(hostName);
                router.handleLogEvent(lfsEvent);
            } catch (Exception e) {
                // do nothing, can't log
            }
        }
    }

    public boolean requiresLayout() {
        return false;
    }
}
