// Stands in for the host platform's TX: per-thread local transactions. Writes are not undone on rollback; markRollback only marks it.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TX {
	private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

	private TX() {
	}

	/** Joins the open transaction, or begins one. */
	public static TXHandle required() {
		TXHandle current = current();
		return current == null ? requiresNew() : new TXHandle(current);
	}

	/** Begins a separate transaction that lasts until its handle closes. */
	public static TXHandle requiresNew() {
		TXHandle handle = new TXHandle(null);
		OPEN.get().push(handle);
		return handle;
	}

	public static boolean inTX() {
		return current() != null;
	}

	/** The handle that began the current transaction, or null outside one. */
	public static TXHandle current() {
		return OPEN.get().peek();
	}

	public static String getWrittenRouteKey() {
		TXHandle current = current();
		return current == null ? null : current.writtenRouteKey;
	}

	/** Called by the data stand-ins when they save inside a transaction. */
	public static void setWrittenRouteKey(String routeKey) {
		TXHandle current = current();
		if (current != null) {
			current.writtenRouteKey = routeKey;
		}
	}

	static void end(TXHandle handle) {
		OPEN.get().remove(handle);
	}
}
