/*
 * Contract for components that refresh, reset and report benchmark figures chosen by BenchType.
 */
package com.braterio.logfaces.server.core;

public interface Benchmarked {

	void updateBenchmark();
	
	void resetBenchmark();
	
	float getBenchmark(BenchType type);
	
}
