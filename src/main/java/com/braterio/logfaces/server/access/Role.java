package com.braterio.logfaces.server.access;

import com.braterio.logfaces.server.core.LogEvent;

/**
 * What a user may see: a perspective with a role hands on only the events the role authorizes.
 */
public interface Role {

	boolean authorize(LogEvent event);

}
