/*
 * Names the storage back ends for events, with none meaning no storage, and offers a check for
 * each.
 */
package com.braterio.logfaces.server.core;

public enum StorageType {

	none, sql, mongodb, bigquery;

	public boolean isMongo() {
		return this.equals(mongodb);
	}

	public boolean isSql() {
		return this.equals(sql);
	}

	public boolean isBigquery() {
		return this.equals(bigquery);
	}

	public boolean isNone() {
		return this.equals(none);
	}

}
