/*
 * A properties configuration that can be read from and written to a file, copied key by key,
 * compared by content, and converted to and from XML property elements with name and value
 * attributes. Two instances are equal when every key of either side maps to an equal value in the
 * other.
 */
package com.braterio.logfaces.server.conf;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.Iterator;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.dom4j.Element;

public class Options extends PropertiesConfiguration implements Cloneable, Serializable {

	public void load(File file) throws Exception {
		try(FileReader reader = new FileReader(file)) {
			read(reader);
		}
	}
	

	public void save(String file) throws Exception {
		try(FileWriter writer = new FileWriter(file)) {
			write(writer);
		}
	}

	
	@Override
	public boolean equals(Object o) {
		
		if(o instanceof Options) {
			Options other = (Options)o;
			for(String key : Lists.newArrayList(getKeys())) {
				// A key missing from other yields null there, so the comparison fails; the second
				// loop catches keys that only other has.
				if(!getProperty(key).equals(other.getProperty(key))) {
					return false;
				}
			}
			for(String key : Lists.newArrayList(other.getKeys())) {
				if(!other.getProperty(key).equals(getProperty(key))) {
					return false;
				}
			}
			return true;
		}
		return false;

	}
	
	@Override
	public Options clone() {
		
		// Built by setting each key on a fresh Options, so the copy is of this class with the same
		// keys and values.
		Options clone = new Options();
		for(String key : Lists.newArrayList(getKeys())) {
			clone.setProperty(key, getProperty(key));
		}
		
		return clone;
		
	}

	
	public static Options fromXML(Element from) {
		Options options = new Options();
		// Each child element named property adds one entry; a repeated name is set again, so its
		// last value wins.
		Iterator<?> it = from.selectNodes("property").iterator();
		while(it.hasNext()) {
			Element element = (Element)it.next();
			options.setProperty(
				element.attributeValue("name"), 
				element.attributeValue("value")
			);
		}
		return options;
	}


	public void toXML(Element parent) {
		for(String key : Lists.newArrayList(getKeys())) {
			// Values are written with toString, so non-string values reach the XML only as text.
			String value = getProperty(key).toString();
			parent.addElement("property")
				.addAttribute("name", key)
				.addAttribute("value", value);
		}
	}
	
	
}
