/*
 * Kinds of output channel that a Destination reports through getType.
 */
package com.braterio.logfaces.server.core;

public enum DestinationType {
	alert,
	email, 
	slack,
	webhook,
	plugin;
}
