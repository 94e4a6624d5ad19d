// Stands in for the host platform's IdempotentServiceHelper. Records live in memory whatever the storage strategy.
package kd.bos.kdtx.common.idemponent.helper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public class IdempotentServiceHelper {
	private static final Set<String> KEYS = ConcurrentHashMap.newKeySet();
	private static final Map<String, String> RESULTS = new ConcurrentHashMap<>();

	/** Records the key: false on the first call for it, true when it is already recorded. */
	public static boolean idempotent(IdempotentProperties properties) {
		return !KEYS.add(properties.getIdempotentKey());
	}

	public static void executeCompleted(String storageStrategy, DBRoute dbRoute, String idempotentKey, String concurrentPolicy, String result) {
		RESULTS.put(idempotentKey, result);
	}

	/** The first call's stored result; throws while that call has not completed. */
	public static <T> T getConcurrentResult(IdempotentProperties properties, Class<T> type) {
		String result = RESULTS.get(properties.getIdempotentKey());
		if (result == null) {
			throw new IllegalStateException("The first call for " + properties.getIdempotentKey() + " has not completed.");
		}
		return new Gson().fromJson(result, type);
	}

	/** Drops the key so that a later call runs again. */
	public static void executeException(String storageStrategy, DBRoute dbRoute, String idempotentKey) {
		KEYS.remove(idempotentKey);
	}
}
