// Stands in for the host platform's TXHandle: closing it ends only a transaction that it began.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
	private final TXHandle owner;
	String writtenRouteKey;
	private boolean rollbackOnly;

	TXHandle(TXHandle joined) {
		this.owner = joined == null ? this : joined;
	}

	public void markRollback() {
		owner.rollbackOnly = true;
	}

	public boolean isRollbackOnly() {
		return owner.rollbackOnly;
	}

	@Override
	public void close() {
		if (owner == this) {
			TX.end(this);
		}
	}
}
