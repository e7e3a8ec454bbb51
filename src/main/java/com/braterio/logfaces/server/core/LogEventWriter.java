/*
 * Contract for an initializable store that writes single events or batches under settable options.
 * It also reports events lost during writes and exposes a count.
 */
package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.conf.Options;

import java.util.Collection;

public interface LogEventWriter extends Initializable {

	Options getOptions();

	void setOptions(Options options);

	void write(LogEvent event) throws Exception;

	void write(Collection<LogEvent> events) throws Exception;
	
	Collection<LogEvent> getLosses(); // events lost during write	

	long count();

}
