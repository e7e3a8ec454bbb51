/*
 * Sort orders with three mappings: a display phrase that fromString reverses, a lenient converter
 * from any object, and the MongoDB sort direction.
 */
package com.braterio.logfaces.server.core;

public enum Order {
	
	ASCENDING, 
	DESCENDING,
	NATURAL;
	
	public String toDisplay() {
		switch(this) {
		case ASCENDING:
			return "display in ascending order";
		case DESCENDING:
			return "display in descending order";
		case NATURAL:
			return "display in natural order";
		}
		return "";
	}
	
	/**
	 * Matches the display phrase, so "display in descending order" gives DESCENDING, while a
	 * constant name such as "DESCENDING" gives null.
	 */
	public static Order fromString(String string) {
		for (Order order : values()) {
			if (order.toDisplay().equals(string)) {
				return order;
			}
		}
		return null;
	}
	
	/**
	 * Accepts names in any case, so "descending" gives DESCENDING. Unknown strings such as "desc",
	 * null and all other types fall back to ASCENDING.
	 */
	public static Order toOrder(Object o) {
		if (o instanceof Order) {
			return (Order)o;
		}
		if (o instanceof String) {
			try {
				return Order.valueOf(o.toString().toUpperCase());
			} catch(Exception e) {}
		}
		return ASCENDING;
	}

	public boolean isDecsending() {
		return equals(DESCENDING);
	}
	
	public boolean isNatural() {
		return equals(NATURAL);
	}

	/**
	 * 1 and -1 are MongoDB's ascending and descending sort values; NATURAL gives 0.
	 */
	public int toMongo() {
		switch (this) {
		case ASCENDING:
			return 1;
		case DESCENDING:
			return -1;
		case NATURAL:
			return 0;
		}
		return 0;
	}
}
