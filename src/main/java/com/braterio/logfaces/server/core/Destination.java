/*
 * Contract for an output channel, typed by DestinationType, that can be cloned, configured from
 * XML, given file attachments and asked to send a titled batch of log events.
 */
package com.braterio.logfaces.server.core;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

public interface Destination extends Cloneable {

	DestinationType getType();

	Destination clone();

	void attach(File file, String name); // attachment file, internal file name

	void send(String destination, String title, List<LogEvent> events, Object context) throws Exception;

	void load(Element element) throws Exception;

	void save(Element element) throws Exception;

	boolean isValid();

}
