/*
 * Names the log event fields that criteria can test and maps attribute names to column names in
 * three schemes. Any name that is not a built-in field is treated as an mdc property, whose column
 * number comes from MdcMap.
 */
package com.braterio.logfaces.server.criteria;

import com.braterio.logfaces.server.conf.MdcMap;

import java.util.ArrayList;
import java.util.List;

public enum EventAttribute {

	loggerTimeStamp, sequenceNumber, domainName, hostName, loggerName, loggerLevel, message, threadName, throwableInfo, thrown, locLineNumber, locFileName, locClassName, locMethodName, ndc, mdc;

	/**
	 * Matching ignores case; null or empty gives null, and any other unknown name gives mdc, so
	 * "userId" is treated as an mdc property.
	 */
	public static EventAttribute fromString(String string) {
		if (string == null || string.isEmpty())
			return null;
		for (EventAttribute attr : EventAttribute.values()) {
			if (string.equalsIgnoreCase(attr.toString()))
				return attr;
		}
		return mdc;
	}

	@Override
	public String toString() {
		return name();
	}

	/**
	 * Built-in names in declaration order, leaving out mdc itself, followed by each non-empty name
	 * from MdcMap.
	 */
	public static List<String> toDisplayList() {
		List<String> list = new ArrayList<String>();
		for (EventAttribute attr : EventAttribute.values()) {
			if (attr.isMDC())
				continue;
			list.add(attr.toString());
		}
		for (String mapped : MdcMap.getNames()) {
			if (mapped == null || mapped.isEmpty())
				continue;
			list.add(mapped);
		}
		return list;
	}

	public boolean isMDC() {
		return this.equals(mdc);
	}

	public boolean isLocation() {
		return this.equals(locClassName) || this.equals(locFileName) || this.equals(locLineNumber) || this.equals(locMethodName);
	}

	/**
	 * Built-ins keep their enum name; an mdc name becomes mdc followed by its MdcMap key plus one,
	 * so key 0 gives mdc1.
	 */
	public static String toColumnName(String attributeName) {
		EventAttribute attr = EventAttribute.fromString(attributeName);
		if (!attr.isMDC())
			return attr.name();
		else
			return String.format("mdc%d", MdcMap.getKey(attributeName) + 1);
	}

	/**
	 * Built-ins use their one-letter column from toMongoColumn; an mdc name becomes d followed by
	 * its MdcMap key plus one, so key 0 gives d1.
	 */
	public static String toBQColumnName(String attributeName) {
		EventAttribute attr = EventAttribute.fromString(attributeName);
		if (!attr.isMDC())
			return attr.toMongoColumn();
		else
			return String.format("d%d", MdcMap.getKey(attributeName) + 1);
	}

	/**
	 * Unlike the instance method, an mdc name keeps its own text after the p_ prefix, so userId
	 * maps to p_userId.
	 */
	public static String toMongoColumn(String attributeName) {
		switch (EventAttribute.fromString(attributeName)) {
		case loggerTimeStamp:
			return "t";
		case sequenceNumber:
			return "q";
		case domainName:
			return "a";
		case hostName:
			return "h";
		case loggerName:
			return "g";
		case loggerLevel:
			return "p";
		case message:
			return "m";
		case threadName:
			return "r";
		case throwableInfo:
			return "i";
		case thrown:
			return "w";
		case locLineNumber:
			return "l";
		case locFileName:
			return "f";
		case locClassName:
			return "c";
		case locMethodName:
			return "e";
		case ndc:
			return "n";
		case mdc:
			return String.format("p_%s", attributeName != null ? attributeName : "");
		}
		// Every constant has a case above; the compiler still requires this return.
		return null;
	}

	/**
	 * One letter per built-in field; mdc maps to the bare prefix d, which toBQColumnName then
	 * numbers.
	 */
	public String toMongoColumn() {
		switch (this) {
		case loggerTimeStamp:
			return "t";
		case sequenceNumber:
			return "q";
		case domainName:
			return "a";
		case hostName:
			return "h";
		case loggerName:
			return "g";
		case loggerLevel:
			return "p";
		case message:
			return "m";
		case threadName:
			return "r";
		case throwableInfo:
			return "i";
		case thrown:
			return "w";
		case locLineNumber:
			return "l";
		case locFileName:
			return "f";
		case locClassName:
			return "c";
		case locMethodName:
			return "e";
		case ndc:
			return "n";
		case mdc:
			return "d";
		}
		return null;
	}

}
