/*
 * Declares the contract for a hub of LogReceiver objects built from Options: parse configuration,
 * make, add, find and remove receivers by id, save, and count or cap connections.
 */
package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.conf.Options;

import java.util.List;

public interface ReceiverHub extends Initializable {

	List<Options> parseConfig() throws Exception;

	LogReceiver addReceiver(Options opts) throws Exception;

	LogReceiver makeReceiver(Options opts) throws Exception;

	LogReceiver removeReceiver(Object id);

	LogReceiver getReceiver(Object id);

	List<LogReceiver> getReceivers();

	void save() throws Exception;

	int getTotalConnections();

	void setMaxConnections(int max);

}
