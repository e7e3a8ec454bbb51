/*
 * Receives log events over UDP on a background thread, decodes each datagram with a bridge chosen
 * by the configured format, and hands the resulting events to registered consumers. setOptions
 * keeps a clone of the options and then starts, restarts or stops the receiver according to the
 * enabled flag. activateOptions reads settings, starts a daemon thread running run, and polls
 * until run has bound the socket and set active. run loops on one reused packet buffer, passing
 * this receiver to the bridge as the producer whose dispatchEvent stamps and fans out events,
 * until shutdown clears active and closes the socket.
 */
package com.braterio.logfaces.server.receivers;

import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventBridge;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogEventProducer;
import com.braterio.logfaces.server.core.LogReceiver;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.ReceiverFormat;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.decoders.GelfUdpLogEventBridge;
import com.braterio.logfaces.server.decoders.JsonLogEventBridge;
import com.braterio.logfaces.server.decoders.Log4jXmlEventBridge;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UdpReceiver implements LogReceiver, LogEventProducer {

	private static final Logger log = LogManager.getLogger(UdpReceiver.class);
	
	/**
	 * The largest value a UDP length field can hold, so the receive buffer never cuts a datagram
	 * short.
	 */
	private static final int PACKET_LENGTH = 65535;
	
	/**
	 * A value of -1 keeps the operating system's default receive buffer; run applies it only when
	 * positive.
	 */
	private int rxbufsize = -1;
	private Object id = UUID.randomUUID().toString();
	/**
	 * Volatile because run sets it on the receiver thread while activateOptions polls it and
	 * shutdown clears it from other threads.
	 */
	private volatile boolean active;
    private boolean serverTime;
    private Thread receiver;
    private DatagramSocket socket;
    private Options options;
    private String domainName;
    /**
     * Address of the sender of the datagram being decoded, set in run just before decoding, on the
     * same thread.
     */
    private String currentHost;
    /**
     * A copy-on-write list lets dispatchEvent iterate on the receiver thread while other threads
     * add or remove consumers.
     */
    private List<LogEventConsumer> listeners = new CopyOnWriteArrayList<LogEventConsumer>();
	
	@Override
	public Object getId() {
		return id;
	}
	
	@Override
	public String toString() {
		// Reads options, so setOptions must have been called before this is used in log messages.
		return String.format("%s %s (%s) receiver", getType(), getProtocol(), options.getString(Constants.DESCRIPTION));
	}

	@Override
	public void setOptions(Options o) throws Exception {
		
		if (o == null) 
			return;
		
		options = o.clone();		
        // Active but now disabled: stop and keep the new options.
        if (isActive() && !options.getBoolean(Constants.ENABLED)) {
            shutdown(false);
        	return;
        }
        
        // Inactive and enabled: start with the new options; inactive and disabled falls through
        // with nothing to do.
        if (!isActive() && options.getBoolean(Constants.ENABLED)) {
        	activateOptions();
        	return;
        }

        // Still active and enabled: restart so the new host, port, format and time settings take
        // effect, because they are read only at start.
        if (isActive()) {
            shutdown(false);
            activateOptions();
            return;
        }
 	}

	@Override
	public Options getOptions() {
		return options;
	}

	@Override
	public ReceiverType getType() {
		return ReceiverType.valueOf(options.getString(Constants.TYPE));
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.valueOf(options.getString(Constants.PROTOCOL));
	}
	
	@Override
	public void addListener(LogEventConsumer consumer) {
		// Null and already registered consumers are ignored, so each consumer receives each event
		// at most once.
		if (consumer != null && !listeners.contains(consumer))
			listeners.add(consumer);
	}

	@Override
	public void removeListener(LogEventConsumer consumer) {
		if (consumer != null)
			listeners.remove(consumer);
	}

	@Override
	public void dispatchEvent(LogEvent event) {
		
		// Server time replaces the event's own timestamp with the moment this receiver dispatches
		// it.
		if (serverTime)
			event.setLoggerTimeStamp(new Date().getTime());
		
		if (!StringUtils.isBlank(domainName))
			event.setDomainName(domainName);
		
 		// The sender's address is used only when the decoder left the host name as the unknown
 		// marker.
 		if (Constants.UNKNOWN.equals(event.getHostName()) && !StringUtils.isBlank(currentHost))
 			event.setHostName(currentHost);
 		
		// A failing consumer is logged, and the remaining consumers still get the event.
		for (LogEventConsumer listener : listeners) {
			try {
				listener.handleLogEvent(event);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public synchronized void shutdown(boolean permanent) {
		log.trace(String.format("%s shutting down", this));
        if (!active)
            return;

        active = false;
        receiver.interrupt();
        try { socket.close(); } catch (Exception e) {}
        try { if (receiver != null) receiver.join(); } catch (Exception e) {}				
        listeners.clear();
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void activateOptions() throws Exception {
        // Calling this while already active does nothing.
        if (!active) {
    		// Anything other than "server" in any letter case, including a missing value, keeps
    		// source timestamps.
    		serverTime = options.getString(Constants.TIME, "source").equalsIgnoreCase("server");
    		domainName = options.getString(EventAttribute.domainName.name(), null);
    		try {
    			// On a non-integer property the warning is logged and rxbufsize keeps its earlier
    			// value.
    			rxbufsize = Integer.parseInt(System.getProperty(Constants.PROP_SO_RCVBUF, "-1"));
    		} 
    		catch (Exception e) {
    			log.warn(String.format("expecting valid integer at %s", Constants.PROP_SO_RCVBUF));
    		}
            receiver = new Thread(this, "lfs-udp-receiver");
            receiver.setDaemon(true);
            receiver.start();
            // The loop sleeps 100 ms per pass and throws once count exceeds 50, so about 5.1
            // seconds. If run fails to bind, it logs and returns without setting active, which
            // leads here to the exception.
            int count = 0;
            // wait up to ~5 seconds for the receiver thread to bind
            while (!active) {
                count++;
                Thread.sleep(100);
                if (count > 50) { throw new Exception(String.format("%s failed to bind, check port and permissions to bind", this)); }
            }
        }
	}
	

	@Override
	public int getNumberOfConnections() {
		// UDP has no connections, so both counts report 0 and the setter ignores its value.
		return 0;
	}

	@Override
	public int getMaxConnections() {
		return 0;
	}

	@Override
	public void setMaxConnections(int maxConnections) {
	}

	private LogEventBridge<InputStream> makeBridge() {
		// A missing format means xml; a name that is not a ReceiverFormat constant makes valueOf
		// throw IllegalArgumentException.
		ReceiverFormat format = ReceiverFormat.valueOf(options.getString(Constants.FORMAT, ReceiverFormat.xml.name()));
		switch (format) {
			case xml:
				return new Log4jXmlEventBridge();
			case json:
				return new JsonLogEventBridge();
			case gelf:
				return new GelfUdpLogEventBridge();
		}
		return new Log4jXmlEventBridge();
	}
	
	@Override
	public void run() {
        
		String host = options.getString(Constants.HOST);
        int port = options.getInt(Constants.PORT);
        
        // The any-address marker becomes null, which binds the socket to the wildcard address.
        if (Constants.ANYADDR.equals(host))
        	host = null;
        
        try {
        	
            socket = new DatagramSocket(port, host != null ? InetAddress.getByName(host) : null);
            // The timeout makes receive return at least every 60 seconds, so the loop rechecks
            // active even with no traffic.
            socket.setSoTimeout(60000); //receive timeout
            if (rxbufsize > 0)
            	socket.setReceiveBufferSize(rxbufsize);
        } 
        catch (Exception e) {
        	log.fatal(e.getMessage(), e);
            return;
        }
        
        // Setting active only after a successful bind is what ends the wait in activateOptions.
        active = true;
        // Added on every start because shutdown clears all listeners.
        addListener(Router.getInstance());
        log.info(String.format("%s is bound to %s:%d, rxbufsize=%s", this, host == null ? Constants.LOCALHOST : host, port, (rxbufsize < 0 ? "default" : rxbufsize)));
        
        // A single buffer and packet are reused for every datagram; the stream built from offset
        // and length covers only the current datagram's bytes.
        byte[] b = new byte[PACKET_LENGTH];
        DatagramPacket packet = new DatagramPacket(b, b.length);
        // The bridge is built once per thread, so a format change needs the restart that
        // setOptions performs.
        LogEventBridge<InputStream> bridge = makeBridge();
        
        while (active) {            
            try {
            	// A timeout just repeats the loop, a socket error comes from the close in
            	// shutdown, and any other failure is logged without stopping the receiver.
            	socket.receive(packet);
            	currentHost = packet.getAddress().getHostAddress();
            	ByteArrayInputStream bais = new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength());
	        	bridge.produceEvents(bais, this);
            } 
            catch (SocketTimeoutException e) {
            }
            catch (SocketException e) {
            	//happens on shutdown
            }
            catch (Throwable e) {
                log.error(e.getMessage(), e);
            }
        }

        try { socket.close(); } catch (Exception e) {}
        log.info(String.format("%s is down", this));
	}
}
