/*
 * Contract for a named plugin that declares its argument names, validates parameter maps and
 * processes event batches with per-call arguments.
 */
package com.braterio.logfaces.server.core;

import java.util.List;
import java.util.Map;

public interface LogFacesPlugin {

	public String getName();

	public List<String> getArgs();

	public Object handleEvents(List<LogEvent> events, Map<String, String> args);

	public Object validate(Map<String, String> params);

}
