package demo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.bd.tx.ec.provider.BaseEcService;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the host's part for both jobs: a consumer registers services, then the example calls a provider as the
 * coordinator would. Business ids come from the command line.
 */
public class ECExample {

	/** The provider's service, idempotent by the param's key. */
	static class DemoService extends BaseEcService implements IdempotentService {
		/**
		 * Counts doExecute runs so the output can show that the repeated call did not run it
		 * again.
		 */
		int runs;

		@Override
		public IdempotentProperties getIdempotentProperties(Object param, Object lastReturn) {
			IdempotentProperties properties = new IdempotentProperties();
			// The key comes from the param's key entry, so both Job 2 calls, which pass the same
			// Param, share one key.
			properties.setIdempotentKey((String) ((Param) param).get("key"));
			return properties;
		}

		@Override
		protected DtxResponse doExecute(Object param, Object lastReturn) {
			runs++;
			return new CommonDtxResponse("done " + ((Param) param).get("key") + " (run " + runs + ")");
		}
	}

	public static void main(String[] args) throws Exception {
		List<Long> ids = new ArrayList<>();
		// With no arguments the ids default to 1001 and 1002.
		for (String id : args.length == 0 ? new String[]{"1001", "1002"} : args) {
			ids.add(Long.valueOf(id));
		}
		RequestContext.set(new RequestContext("demo_tenant", "demo_account"));
		Param param = new Param();
		// The key holds the id list's toString, so the default ids give demo_order#[1001, 1002].
		param.put("key", "demo_order#" + ids);

		System.out.println("== Job 1: consumer registration");
		IDataEntityType orderType;
		// No transaction is open yet, so required begins one that ends when h closes; each save
		// records demo_order as the written route key, which the registration below takes as its
		// route.
		try (TXHandle h = TX.required()) {
			DynamicObject order = null;
			for (Long id : ids) {
				order = BusinessDataServiceHelper.newDynamicObject("demo_order");
				order.set("id", id);
				SaveServiceHelper.save(new DynamicObject[]{order});
			}
			// The type is kept from the last saved order because the second registration saves
			// nothing of its own.
			orderType = order.getDataEntityType();
			kd.bos.ext.tx.ec.consumer.ECServiceHelper.execute("demo_cloud", "demo_app", "demo_service", param, orderType, ids, false);
			print("after saving, without a DBRoute", ECGlobalSession.latest());
		}
		try (TXHandle h = TX.required()) {
			// Nothing is written in this fresh transaction, so the DBRoute supplies the route key
			// demo_route.
			kd.bos.ext.bd.tx.ec.consumer.ECServiceHelper.execute("demo_cloud", "demo_app", "demo_bd_service", param, new DBRoute("demo_route"), orderType, ids, true);
			print("nothing saved, with a DBRoute", ECGlobalSession.latest());
		}
		DynamicObject scenes = BusinessDataServiceHelper.loadSingle("bos_kdtx_scenes", "code,entryentity.b_code", new QFilter[]{new QFilter("code", "=", ECExample.class.getName())});
		System.out.println("bos_kdtx_scenes " + scenes.getString("code") + " (" + scenes.getString("tx_desc") + ")");
		for (DynamicObject row : scenes.getDynamicObjectCollection("entryentity")) {
			System.out.println("  branch " + row.getString("b_code") + " (" + row.getString("b_desc") + ")");
		}
		try {
			// No transaction is open here, so the helper throws; catching the exception lets Job 2
			// still run.
			kd.bos.ext.tx.ec.consumer.ECServiceHelper.execute("demo_cloud", "demo_app", "demo_service", param, new DBRoute("demo_route"), orderType, ids, false);
		} catch (RuntimeException e) {
			System.out.println("outside a transaction: " + e.getMessage());
		}

		System.out.println("== Job 2: provider execution");
		DemoService service = new DemoService();
		System.out.println("first call: " + service.execute(param, null));
		// Same key as the first call, so the first call's stored result comes back and doExecute
		// does not run again.
		System.out.println("repeat:     " + service.execute(param, null));
		System.out.println("doExecute ran " + service.runs + " time(s)");
		// Not an IdempotentService, so each execute runs doExecute.
		BaseEcService plain = new BaseEcService() {
			@Override
			protected DtxResponse doExecute(Object param, Object lastReturn) {
				return new CommonDtxResponse("plain service ran with " + param);
			}
		};
		System.out.println("plain service: " + plain.execute(param, null));
	}

	private static void print(String title, ECGlobalSession session) {
		System.out.println(title + ": scene " + session.getScenesCode() + ", route " + session.getRouteKey() + ", business type " + session.getBusinessType() + ", info " + session.getBusinessInfo() + ", async " + session.isAsync());
		for (ECGlobalSession.Branch branch : session.getBranches()) {
			System.out.println("  " + branch);
		}
	}
}
