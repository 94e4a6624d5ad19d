/*
 * Lets consumer code register eventual-consistency services with KDTX while its own database
 * transaction is open. Every execute overload funnels into the ten-argument version. The
 * convenience overloads read the scene code from the calling class, build "entityName#id" strings
 * and string ids from a list of Long ids, and use serviceName as the branch scene code. The final
 * overload checks for a transaction and records the scene and branch in bos_kdtx_scenes through a
 * separate transaction. It then begins the global session when absent and registers the service. A
 * static per-JVM map caches saved pairs to avoid repeated lookups.
 */
package kd.bos.ext.tx.ec.consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.Param;
import kd.bos.ext.bd.tx.ec.provider.BaseEcService;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 提供给消费方使用，消费方使用此工具类注册最终一致性事务。
 */
public class ECServiceHelper {

	private static Log logger = LogFactory.getLog(BaseEcService.class);
	private static final String METHOD_NAME = "execute";
	/**
	 * Maps "tenantId#accountId" to the set of "sceneCode#branchCode" strings saved by this JVM.
	 */
	private static Map<String, Set<String>> scenesMap = new ConcurrentHashMap<>(16); //初始化一次（jvm共享一个）

	/**
	 * 向KDTX发起服务调用。
	 * @param cloudId cloudId
	 * @param appId appId
	 * @param serviceName 服务名（ServiceName）
	 * @param param 参数
	 * @param businessEntityType 业务实体类型
	 * @param businessIds 业务ID
	 */
	@SdkInternal
	public static void execute(String cloudId, String appId, String serviceName, Param param, IDataEntityType businessEntityType, List<Long> businessIds, boolean async) {
		if (TX.getWrittenRouteKey() == null) {
			throw new RuntimeException(ResManager.loadKDString("上文中未写库，请改用指定DBRoute的方法。", "ECServiceHelper_2", "bos-kdtx-sdk", new Object[0]));
		}
		// The stack walk runs inside this execute, so the frame found is the external code that
		// called it.
		String scenesCode = getCallerClassName();
		execute(cloudId, appId, serviceName, param, scenesCode, businessEntityType, businessIds, async);
	}

	/**
	 * 向KDTX发起服务调用。
	 * @param cloudId cloudId
	 * @param appId appId
	 * @param serviceName 服务名（ServiceName）
	 * @param param 参数
	 * @param businessEntityType 业务实体类型
	 * @param businessIds 业务ID
	 * @param dbRoute DBRoute
	 */
	@SdkInternal
	public static void execute(String cloudId, String appId, String serviceName, Param param, DBRoute dbRoute, IDataEntityType businessEntityType, List<Long> businessIds, boolean async) throws Exception {
		// With an explicit dbRoute, the written-route check is not needed, since begin receives
		// that route directly.
		String scenesCode = getCallerClassName();
		List<String> businessInfo = new ArrayList<>();
		List<String> bizIds = new ArrayList<>();
		for (Long businessId : businessIds) {
			// Example: entity name E with ids [3] yields businessInfo ["E#3"] and bizIds ["3"]. A
			// null id list would fail in this loop.
			businessInfo.add(businessEntityType.getName() + "#" + businessId);
			bizIds.add(String.valueOf(businessId));
		}
		execute(cloudId, appId, serviceName, param, dbRoute, scenesCode, serviceName, businessInfo, bizIds, async);
	}

	/**
	 * 向KDTX发起服务调用。
	 * @param cloudId cloudId
	 * @param appId appId
	 * @param serviceName 服务名（ServiceName）
	 * @param param 参数
	 * @param businessEntityType 业务实体类型
	 * @param businessIds 业务ID
	 */
	@SdkInternal
	public static void execute(String cloudId, String appId, String serviceName, Param param, String scenesCode, IDataEntityType businessEntityType, List<Long> businessIds, boolean async) {
		// The session is later begun with a null route here, so a prior database write in this
		// context is required.
		if (TX.getWrittenRouteKey() == null) {
			throw new RuntimeException(ResManager.loadKDString("上文中未写库，请改用指定DBRoute的方法。", "ECServiceHelper_2", "bos-kdtx-sdk", new Object[0]));
		}
		List<String> businessInfo = new ArrayList<>();
		List<String> bizIds = new ArrayList<>();
		for (Long businessId : businessIds) {
			businessInfo.add(businessEntityType.getName() + "#" + businessId);
			bizIds.add(String.valueOf(businessId));
		}
		// A null DBRoute is passed, and serviceName also serves as the branch scene code.
		execute(cloudId, appId, serviceName, param, null, scenesCode, serviceName, businessInfo, bizIds, async);
	}

	/**
	 * 向KDTX发起服务调用。
	 * @param cloudId cloudId
	 * @param appId appId
	 * @param serviceName 服务名（ServiceName）
	 * @param param 参数
	 * @param dbRoute DBRoute
	 * @param scenesCode 场景编码
	 * @param branchScenesCode 子场景编码
	 * @param businessInfo 业务信息（businessType#businessId1、businessType#businessId2等）
	 * @param bizIds bizIds
	 */
	@SdkInternal
	public static void execute(String cloudId, String appId, String serviceName, Param param, DBRoute dbRoute, String scenesCode, String branchScenesCode, List<String> businessInfo, List<String> bizIds, boolean async) {
		// Fails fast when no transaction is active, before any scene row is written.
		if (!TX.inTX()) {
			throw new RuntimeException(ResManager.loadKDString("最终一致性服务必须在事务内注册。", "ECServiceHelper_1", "bos-kdtx-sdk", new Object[0]));
		}
		// Scene setup errors do not propagate, so registration below proceeds even if the save
		// failed.
		initKdtxScenes(scenesCode, branchScenesCode); //初始化kdtx场景-子场景
		// The first registration in the session fixes its scene code and route. Subsequent
		// registrations join it.
		if (!ECGlobalSession.isExistDtx()) {
			ECGlobalSession.begin(scenesCode, dbRoute);
		}
		ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizIds);
		ECGlobalSession.setBusinessType(serviceName);
		ECGlobalSession.setBusinessInfo(businessInfo);
		ECGlobalSession.setAsync(async);
	}

	private static void initKdtxScenes(String scenesCode, String branchScenesCode) {
		// The scene row is written in its own new transaction, independent of the caller's commit
		// or rollback.
		try (TXHandle h = TX.requiresNew()) {
			try {
				RequestContext requestContext = RequestContext.get();
				String key = requestContext.getTenantId() + "#" + requestContext.getAccountId();
				String value = scenesCode + "#" + branchScenesCode;
				Set<String> scenesSet = scenesMap.get(key);
				// Skips the database when this tenant and account have already saved the pair in
				// this JVM.
				if (scenesSet != null && scenesSet.contains(value)) {
					return;
				}
				QFilter filter = new QFilter("code", "=", scenesCode);
				String selectFields = "entryentity,entryentity.b_code,entryentity.b_desc";
				DynamicObject scenesInfo = BusinessDataServiceHelper.loadSingle("bos_kdtx_scenes", selectFields, new QFilter[]{filter});
				// A missing scene header is created in memory, with code and description set to
				// the scene code.
				if (scenesInfo == null) {
					scenesInfo = BusinessDataServiceHelper.newDynamicObject("bos_kdtx_scenes");
					scenesInfo.set("code", scenesCode);
					scenesInfo.set("tx_desc", scenesCode);
				}
				DynamicObjectCollection entry = scenesInfo.getDynamicObjectCollection("entryentity");
				for (DynamicObject row : entry) {
					String bCode = row.getString("b_code");
					// A branch found in the database ends the method without filling the cache.
					if (branchScenesCode.equals(bCode)) {
						return;
					}
				}
				DynamicObject entryRow = entry.addNew();
				entryRow.set("b_code", branchScenesCode);
				entryRow.set("b_desc", branchScenesCode);
				SaveServiceHelper.save(new DynamicObject[]{scenesInfo});
				if (scenesSet == null) {
					// Creates the set at most once per key, even under concurrent calls. The pair
					// is added only after a successful save.
					scenesSet = scenesMap.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet(16));
				}
				scenesSet.add(value);
			} catch (Exception e) {
				// Rolls back just the inner transaction and logs. The exception is not rethrown to
				// execute.
				h.markRollback();
				logger.error("服务调用异常:", e);
			}
		}
	}

	/**
	 * 获取调用方类名
	 */
	private static String getCallerClassName() {
		// Frames run from innermost outward. Example: [getCallerClassName, ECServiceHelper.execute,
		// Caller.run] matches "execute" at index 1 and returns "Caller". A match whose caller is
		// this class is skipped. The loop stops one frame early so index i + 1 stays in range.
		Throwable throwable = new Throwable();
		StackTraceElement[] stackTraceElements = throwable.getStackTrace();
		for (int i = 0; i < stackTraceElements.length - 1; i++) {
			final StackTraceElement ste = stackTraceElements[i];
			if (METHOD_NAME.equals(ste.getMethodName())) {
				final StackTraceElement callerSTE = stackTraceElements[i + 1];
				final String className = callerSTE.getClassName();
				if (!ECServiceHelper.class.getName().equals(className)) {
					return className;
				}
			}
		}
		return "";
	}


}
