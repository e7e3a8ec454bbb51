/*
 * Enumerates the authentication modes, each with a predicate that compares by equality.
 */
package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum AuthenticationType {
	none, simple, ldap;
	
	public boolean isSimple() {
		return equals(simple);
	}

	public boolean isLdap() {
		return equals(ldap);
	}

	public boolean isNone() {
		return this.equals(none);
	}

	/**
	 * Returns the raw constant names, none, simple and ldap in declaration order, so each entry
	 * can be passed back to valueOf.
	 */
	public static List<String> toList() {
		List<String> list = Lists.newArrayList();
		for (AuthenticationType type : values()) {
			list.add(type.name());
		}
		return list;
	}

}
