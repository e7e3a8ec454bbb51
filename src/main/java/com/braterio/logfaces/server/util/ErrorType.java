/*
 * Pairs each kind of system error with a numeric code and a message text. Codes are grouped by
 * range: below 100 for general system problems, the 100s for database, the 200s for receivers, the
 * 300s for jobs and the 400s for triggers. The texts are full sentences, some telling what the
 * system does next, such as running in router mode or shutting a receiver down.
 */
package com.braterio.logfaces.server.util;

public enum ErrorType {
	
	EXCEPTION					(1, "exception"),
	SYS_LOW_MEMORY				(2, "Free jvm memory is low"),
	LICENSE_INVALID				(3, "Invalid or corrupt license"),
	LICENSE_EXPIRED				(4, "Trial license is expired, system terminates"),
	TOO_MANY_THREADS			(5, "Number of running threads is too high"),
	ENGINE_FAILED				(6, "Engine failed to start, see logs for details"),
	PLUGINS_FAILED				(7, "Plugins manager failed to start, see logs for details"),
	/**
	 * Codes 8 and 9 are not assigned, so code 10 follows 7.
	 */
	SEC_FAILED_INIT				(10, "Failed to initialize security context, user access will be blocked. Either fix the problem or disable authentication."),

	//db
	DB_INIT_FAILED				(100, "Failed to initialize database, running in router mode"),
	DB_FAILURE					(101, "Database problem, recovery started"),
	DB_PERSPECTIVE_RECOVER		(102, "Failed to recover database perspective"),
	DB_COMMIT_FAILED			(103, "Failed to commit data"),
	DB_COMPRESS_FAILED			(104, "Failed to compress database during maintenance"),
	DB_INDEX_DROP_FAILED		(105, "Failed to drop indexes during mainenance"),
	DB_INDEX_BUILD_FAILED		(106, "Failed to build indexes during mainenance"),
	DB_ROLL_FAILED				(107, "Failed to roll data"),
	DB_QUERY_FAILED				(108, "Failed to serve user query"),
	DB_IMPORT_FAILED			(109, "Failed to import data"),
	DB_REPO_CLEAN_FAILED		(110, "Failed to remove repository data"),
	DB_REPO_GET_FAILED			(111, "Failed getting repository data"),
	DB_RECOVERY_ATTEMPT_FAILED	(112, "Database reconnection attempt failed"),
	DB_RECOVERY_FAILED			(113, "Database connection recovery failed"),
	/**
	 * Reports a successful recovery, although it shares this type with the failures.
	 */
	DB_RECOVERY_OK				(114, "Database connection recovered"),
	DB_OVERFLOW_FAILED			(115, "Overflow queue problem, see internal log for details"),
	DB_MAINTENANCE_FAILED		(116, "Detected problems during database maintenance, see internal log for details"),
	DB_REPO_CAPPED				(117, "Repository storage reached configured limit, consider removing unused entries or raise the threshold to avoid this warning."),
	

	//receivers
	NET_HUB_INIT				(200, "Unable to initialize receivers hub"),
	NET_RECEIVER_INIT			(201, "Unable to initialize receiver"),
	NET_ROUTE_FAILED			(202, "Failed to route (dispatch) event"),
	NET_EVENT_PARSE_FAILED		(203, "Failed to parse events from appender, see internal log for details"),
	NET_SOCK_ACCEPT_FAILED		(204, "Unable to accept appender socket connections, receiver shuts down."),
	
	//jobs
	JOB_FAILED_MAIL				(300, "Failed sending email notification"),
	JOB_FAILED_SCHEDULE			(301, "Failed scheduling system jobs"),
	
	//triggers
	TRIGGER_FAILED_FIRE			(400, "Failed firing trigger notification");
	
	/**
	 * Both fields are set only by the constructor and are readable by classes in the same package.
	 */
	int code;
	String text;
	
	private ErrorType(int code, String text) { 
		this.code = code;
		this.text = text;
	}
}
