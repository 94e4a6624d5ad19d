// Stands in for the host platform's ECGlobalSession: the global transaction of the current local transaction. The coordinator that later calls its branches is the host's and is not rebuilt.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.Param;

public class ECGlobalSession {
	private static final ThreadLocal<ECGlobalSession> LATEST = new ThreadLocal<>();
	private final Object localTx = TX.current();
	private final String scenesCode;
	private final String routeKey;
	private final List<Branch> branches = new ArrayList<>();
	private String businessType;
	private List<String> businessInfo;
	private boolean async;

	private ECGlobalSession(String scenesCode, String routeKey) {
		this.scenesCode = scenesCode;
		this.routeKey = routeKey;
	}

	/** Begins the global transaction; a null route takes the route key written in the local transaction. */
	public static void begin(String scenesCode, DBRoute dbRoute) {
		LATEST.set(new ECGlobalSession(scenesCode, dbRoute == null ? TX.getWrittenRouteKey() : dbRoute.getRouteKey()));
	}

	/** True only while the local transaction that the session began in is the current one. */
	public static boolean isExistDtx() {
		ECGlobalSession session = LATEST.get();
		return session != null && session.localTx != null && session.localTx == TX.current();
	}

	public static void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, List<String> bizIds) {
		LATEST.get().branches.add(new Branch(cloudId, appId, serviceName, param, branchScenesCode, bizIds));
	}

	public static void setBusinessType(String businessType) {
		LATEST.get().businessType = businessType;
	}

	public static void setBusinessInfo(List<String> businessInfo) {
		LATEST.get().businessInfo = businessInfo;
	}

	public static void setAsync(boolean async) {
		LATEST.get().async = async;
	}

	/** The session that this thread began last, open or not. */
	public static ECGlobalSession latest() {
		return LATEST.get();
	}

	public String getScenesCode() {
		return scenesCode;
	}

	public String getRouteKey() {
		return routeKey;
	}

	public List<Branch> getBranches() {
		return branches;
	}

	public String getBusinessType() {
		return businessType;
	}

	public List<String> getBusinessInfo() {
		return businessInfo;
	}

	public boolean isAsync() {
		return async;
	}

	/** One registered service call. */
	public static class Branch {
		public final String cloudId;
		public final String appId;
		public final String serviceName;
		public final Param param;
		public final String branchScenesCode;
		public final List<String> bizIds;

		Branch(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, List<String> bizIds) {
			this.cloudId = cloudId;
			this.appId = appId;
			this.serviceName = serviceName;
			this.param = param;
			this.branchScenesCode = branchScenesCode;
			this.bizIds = bizIds;
		}

		@Override
		public String toString() {
			return serviceName + "@" + cloudId + "/" + appId + " branch " + branchScenesCode + " bizIds " + bizIds + " param " + param;
		}
	}
}
