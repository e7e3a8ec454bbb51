/*
 * Keys that choose which figure getBenchmark reports, grouped as commits, database throughput,
 * overflow and inflow rates.
 */
package com.braterio.logfaces.server.core;

public enum BenchType {

	COMMITS,
	
	DB_THROUGHPUT_ACT,
	DB_THROUGHPUT_AVG,

	OVERFLOW_COUNT,
	OVERFLOW_HIT,
	OVERLOAD,
	
	INFLOW_TOTAL,
	INFLOW_LAST,
	INFLOW_RATE_AVG,
	INFLOW_RATE_MAX,
	INFLOW_RATE_ACT;

}
