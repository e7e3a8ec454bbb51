/*
 * Lists storage retention periods as day counts with display labels, converts them to
 * milliseconds, and maps day counts or labels back to constants. Any count without a named
 * constant goes to the one CUSTOM constant, whose day count is overwritten on each such call.
 */
package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum Retention {

	NONE(0, "None"),

	D1(1, "1 Day"), D2(2, "2 Days"), D3(3, "3 Days"), D4(4, "4 Days"), D5(5, "5 Days"), D6(6, "6 Days"),

	W1(7, "1 Week"), W2(14, "2 Weeks"), W3(21, "3 Weeks"),

	M1(31, "1 Month"), M2(62, "2 Months"), M3(93, "3 Months"), M6(186, "6 Months"),

	Y1(365, "1 Year"), Y3(1095, "3 Years"),

	// custom retention
	CUSTOM(-2, "Custom"),

	// a place holder for storage that is not managed by logfaces
	NOT_MANAGED(-1, "Not managed");

	private String description;
	private int days;

	private Retention(int days, String description) {
		this.days = days;
		this.description = description;
	}

	@Override
	public String toString() {
		return equals(CUSTOM) ? String.format("%d days", days) : description;
	}

	public String toDescription() {
		return description;
	}

	/** returns number of days for this enum type */
	public int toDays() {
		return days;
	}

	/** returns whether this enum is none */
	public boolean isNone() {
		return equals(NONE);
	}

	public boolean isManaged() {
		// not managed or none are not managed
		return !equals(NOT_MANAGED) && !equals(NONE);
	}

	public boolean isCustom() {
		return equals(CUSTOM);
	}

	/** time in milliseconds for this retention enum */
	public long toTime() {
		switch (this) {
		case NONE:
			return 0;
		case NOT_MANAGED:
			return -1;
		default:
			// Fixed and custom periods are days times 86,400,000 ms; CUSTOM set to 10 days gives
			// 864,000,000.
			return 24L * 3600 * 1000 * days;
		}
	}

	/**
	 * Exact counts map to their named constant and -1 to NOT_MANAGED; anything else goes through
	 * custom, so 10 gives CUSTOM holding 10 days.
	 */
	public static Retention fromDays(int days) {
		switch (days) {
		case 0:
			return NONE;
		case 1:
			return D1;
		case 2:
			return D2;
		case 3:
			return D3;
		case 4:
			return D4;
		case 5:
			return D5;
		case 6:
			return D6;
		case 7:
			return W1;
		case 14:
			return W2;
		case 21:
			return W3;
		case 31:
			return M1;
		case 62:
			return M2;
		case 93:
			return M3;
		case 186:
			return M6;
		case 365:
			return Y1;
		case 1095:
			return Y3;
		case -1:
			return NOT_MANAGED;
		default:
			return custom(days);
		}
	}

	/**
	 * There is only one CUSTOM instance, so this replaces the day count every holder of CUSTOM
	 * sees; a negative input is stored as its absolute value.
	 */
	public static Retention custom(int days) {
		Retention r = CUSTOM;
		r.days = Math.abs(days);
		return r;
	}

	/**
	 * Matches on the display label; for "Custom" the day count decides, so ("Custom", 7) returns
	 * W1 rather than CUSTOM, and an unknown label gives NONE.
	 */
	public static Retention fromValue(String value, int days) {
		for (Retention dc : values()) {
			if (dc.description.equals(value))
				return dc.isCustom() ? fromDays(days) : dc;
		}
		return NONE;
	}

	public static List<String> toList() {
		List<String> list = Lists.newArrayList();
		for (Retention dc : values())
			list.add(dc.description);
		return list;
	}
}
