/*
 * Holds one statistic value: a category, a projection string, two long values t1 and t2, and a
 * float count. Callers set the fields directly and add to the count with increment.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.stats.StatCategory;

import java.io.Serializable;

public class StatVO implements Serializable {
	private long t1, t2;
	private StatCategory category;
	private String projection;
	/**
	 * Float, so increment(float) can add fractions; increment() adds 1.
	 */
	private float count;
	
	public long getT1() {
		return t1;
	}
	
	public void setT1(long t1) {
		this.t1 = t1;
	}
	
	public long getT2() {
		return t2;
	}
	
	public void setT2(long t2) {
		this.t2 = t2;
	}
	
	public StatCategory getCategory() {
		return category;
	}
	
	public void setCategory(StatCategory category) {
		this.category = category;
	}
	
	public String getProjection() {
		return projection;
	}
	
	public void setProjection(String projection) {
		this.projection = projection;
	}
	
	public float getCount() {
		return count;
	}
	
	public void setCount(float count) {
		this.count = count;
	}
	
	public void increment() {
		count++;
	}
	
	public void increment(float value) {
		count += value;
	}
}
