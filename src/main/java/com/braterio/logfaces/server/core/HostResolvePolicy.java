/*
 * Host resolution policies; toList gives their names standard, ip and dns in that fixed order.
 */
package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum HostResolvePolicy {
	standard,
	ip,
	dns;

	public static List<String> toList() {
		return Lists.newArrayList(standard.toString(), ip.toString(), dns.toString());
	}
	
}
