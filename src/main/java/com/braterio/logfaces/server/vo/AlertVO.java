package com.braterio.logfaces.server.vo;

import java.io.Serializable;

/**
 * An alert as the remote client API lists it.
 */
public class AlertVO implements Serializable {
	private static final long serialVersionUID = 1L;
}
