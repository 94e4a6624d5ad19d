// Stands in for the host platform's IdempotentProperties: how one call is made idempotent, filled in by the service.
package kd.bos.kdtx.common.idemponent.properties;

import kd.bos.db.DBRoute;

public class IdempotentProperties {
	private String idempotentKey;
	private String storageStrategy;
	private DBRoute dbRoute;
	private String concurrentPolicy;

	public String getIdempotentKey() {
		return idempotentKey;
	}

	public void setIdempotentKey(String idempotentKey) {
		this.idempotentKey = idempotentKey;
	}

	public String getStorageStrategy() {
		return storageStrategy;
	}

	public void setStorageStrategy(String storageStrategy) {
		this.storageStrategy = storageStrategy;
	}

	public DBRoute getDbRoute() {
		return dbRoute;
	}

	public void setDbRoute(DBRoute dbRoute) {
		this.dbRoute = dbRoute;
	}

	public String getConcurrentPolicy() {
		return concurrentPolicy;
	}

	public void setConcurrentPolicy(String concurrentPolicy) {
		this.concurrentPolicy = concurrentPolicy;
	}
}
