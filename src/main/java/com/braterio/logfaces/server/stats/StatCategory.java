/*
 * Names nine statistic category constants, beginning with none.
 */
package com.braterio.logfaces.server.stats;

public enum StatCategory {
	none,
	level,
	exception, 
	attributes,
	tags,
	components,
	mdc,
	regex,
	integral
}
