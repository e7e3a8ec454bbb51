/*
 * Kinds of storage collection, each with a readable label that toList shows and fromString
 * reverses.
 */
package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum CollectionType {
	REGULAR,
	CAPPED, 
	TTL,
	PARTITIONED;

	public boolean isCapped() {
		return equals(CAPPED);
	}
	
	public boolean isTTL() {
		return equals(TTL);
	}

	public boolean isRegular() {
		return equals(REGULAR);
	}

	public boolean isPartitioned() {
		return equals(PARTITIONED);
	}

	@Override
	public String toString() {
		switch (this) {
		case REGULAR:
			return "Regular collection";
		case CAPPED:
			return "Capped collection";
		case TTL:
			return "TTL collection";
		case PARTITIONED:
			return "Partitioned store";
		}
		return "";
	}
	
	public static List<String> toList() {
		List<String> list = Lists.newArrayList();
		for (CollectionType type : values()) {
			list.add(type.toString());
		}
		return list;
	}
	
	/**
	 * Matches the display labels, not the constant names, so "Capped collection" yields CAPPED,
	 * while "CAPPED", null or any other text yields null.
	 */
	public static CollectionType fromString(String string) {
		for (CollectionType type : values()) {
			if (type.toString().equals(string)) {
				return type;
			}
		}
		return null;
	}

}
