/*
 * Contract for objects that read their settings from, and write them into, a dom4j XML element.
 */
package com.braterio.logfaces.server.core;

import org.dom4j.Element;

public interface ConfigMemento {

	void load(Element element);

	void save(Element element);
	
}
