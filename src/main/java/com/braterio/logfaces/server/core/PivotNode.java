/*
 * Contract for a configurable node, loaded and saved through XML, that can be enabled or disabled.
 * It carries pivot arguments and a plugin id, decides for each event whether it passes through,
 * and can be terminated.
 */
package com.braterio.logfaces.server.core;

import java.util.Map;

public interface PivotNode extends ConfigMemento {

	public String getName();

	public boolean isInternal();

	public boolean isEnabled();

	public void setEnabled(boolean enabled);

	public Map<String, String> getPivotArgs();

	public void setPivotArgs(Map<String, String> pivotArgs);

	public int getPluginID();

	public void setPluginID(int pluginID);

	public boolean pivotThrough(LogEvent event);

	public void terminate();

}
