// Stands in for the host platform's RequestContext: the tenant and account that the host sets for a thread.
package kd.bos.context;

public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
	private final String tenantId;
	private final String accountId;

	public RequestContext(String tenantId, String accountId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
	}

	/** The context set for this thread, or null when none is. */
	public static RequestContext get() {
		return CURRENT.get();
	}

	public static void set(RequestContext context) {
		CURRENT.set(context);
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}
}
