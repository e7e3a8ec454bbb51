/*
 * Wire formats a receiver can read, with xml as the fallback.
 */
package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum ReceiverFormat {
	xml,
	json,
	gelf;
	
	
	
	/**
	 * Case-insensitive lookup: "JSON" gives json, while null or an unknown name such as "csv"
	 * falls back to xml.
	 */
	public static ReceiverFormat fromString(String string) {
		if (string == null) {
			return xml;
		}
		try {
			return valueOf(string.toLowerCase());
		} catch(Exception e) {
			return xml;
		}
	}

	public static List<String> toList() {
		List<String> list = Lists.newArrayList();
		for (ReceiverFormat format : values()) {
			list.add(format.name());
		}
		return list;
	}

}
