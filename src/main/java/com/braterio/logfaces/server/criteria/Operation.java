/*
 * Names the comparison operations for criteria conditions, each with a display label and a JEXL
 * operator.
 */
package com.braterio.logfaces.server.criteria;

public enum Operation {

	none, is, isnot, contains, notcontains, regex, noregex, more, less, emore, eless;

	@Override
	public String toString() {
		switch (this) {
		case is:
			return "is";
		case isnot:
			return "is not";
		case contains:
			return "contains";
		case notcontains:
			return "contains not";
		case regex:
			return "matches regex";
		case noregex:
			return "no match regex";
		case more:
			return "higher";
		case less:
			return "lower";
		case emore:
			return "higher or equals";
		case eless:
			return "lower or equals";
		}
		return "";
	}

	public String toExpression() {
		switch (this) {
		case is:
			return "==";
		case isnot:
			return "!=";
		// contains and notcontains return their label here; makeExpression writes them as method
		// calls instead.
		case contains:
			return toString();
		case notcontains:
			return toString();
		case regex:
			return "=~";
		case noregex:
			return "!~";
		case more:
			return ">";
		case less:
			return "<";
		case emore:
			return ">=";
		case eless:
			return "<=";
		}
		return "";
	}

	/**
	 * Accepts the enum name or the label, ignoring case, so "is not" and "ISNOT" both give isnot;
	 * null, empty or unknown text gives none.
	 */
	public static Operation fromString(String string) {
		if (string == null || string.isEmpty())
			return none;
		for (Operation op : values()) {
			if (string.equalsIgnoreCase(op.name()) || string.equalsIgnoreCase(op.toString()))
				return op;
		}
		return none;
	}

}
