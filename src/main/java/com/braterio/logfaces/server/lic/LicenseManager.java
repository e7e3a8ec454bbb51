package com.braterio.logfaces.server.lic;

import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.Errors;

/**
 * Answers what the licence allows. No licence verifies in this code, so nothing is allowed.
 */
public class LicenseManager {

	private static LicenseManager instance;

	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	private LicenseManager() {
	}

	/**
	 * The number of applications allowed to connect at once: 0, as no licence verifies. The
	 * invalid licence is recorded once in the errors.
	 */
	public int getNofApplicationsAllowed() {
		Errors.getInstance().addOnce(ErrorType.LICENSE_INVALID);
		return 0;
	}

}
