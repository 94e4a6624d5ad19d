/*
 * Tests the consumer helpers that register an eventual-consistency service in the caller's local
 * transaction. Each test opens its own transaction and either saves an order or not, which decides
 * the route. It then calls a helper and inspects the latest global session and the scene rows in
 * the shared in-memory store. Scene codes differ per test because that store persists from test to
 * test.
 */
package kd.bos.ext.tx.ec.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ECServiceHelperTest {
	/**
	 * An order type built without saving, so using it records no written route key.
	 */
	private static final IDataEntityType ORDER = () -> "test_order";
	private final Param param = new Param();

	@Before
	public void setContext() {
		RequestContext.set(new RequestContext("tenant", "account"));
	}

	@After
	public void clearContext() {
		RequestContext.set(null);
	}

	/**
	 * Saving inside an open transaction records test_order as the written route key, which a
	 * registration without a DBRoute takes as its route.
	 */
	private static IDataEntityType saveOrder(long id) {
		DynamicObject order = BusinessDataServiceHelper.newDynamicObject("test_order");
		order.set("id", id);
		SaveServiceHelper.save(new DynamicObject[]{order});
		return order.getDataEntityType();
	}

	/**
	 * Null when no scene row has that code, as when storing it failed.
	 */
	private static DynamicObjectCollection branchRows(String scenesCode) {
		DynamicObject scenes = BusinessDataServiceHelper.loadSingle("bos_kdtx_scenes", "entryentity.b_code", new QFilter[]{new QFilter("code", "=", scenesCode)});
		return scenes == null ? null : scenes.getDynamicObjectCollection("entryentity");
	}

	private static List<Long> ids(long id) {
		return Collections.singletonList(id);
	}

	@Test
	public void registersInTheCallersTransactionThroughBothHelpers() throws Exception {
		IDataEntityType type;
		try (TXHandle h = TX.required()) {
			type = saveOrder(1L);
			// No scene code is passed, so the session is expected to take the test class's name.
			// Id 1 of test_order is expected as business info test_order#1 and as bizId "1", and
			// the branch scene code is expected to be the service name.
			ECServiceHelper.execute("cloud", "app", "job_service", param, type, ids(1L), true);
			ECGlobalSession session = ECGlobalSession.latest();
			assertTrue(ECGlobalSession.isExistDtx());
			assertEquals(getClass().getName(), session.getScenesCode());
			assertEquals("test_order", session.getRouteKey());
			assertEquals("job_service", session.getBusinessType());
			assertEquals(Arrays.asList("test_order#1"), session.getBusinessInfo());
			assertTrue(session.isAsync());
			ECGlobalSession.Branch branch = session.getBranches().get(0);
			assertEquals(Arrays.asList("cloud", "app", "job_service", "job_service"), Arrays.asList(branch.cloudId, branch.appId, branch.serviceName, branch.branchScenesCode));
			assertSame(param, branch.param);
			assertEquals(Arrays.asList("1"), branch.bizIds);
		}
		// Closing the handle ended the local transaction the session began in, so no session
		// counts as open.
		assertFalse(ECGlobalSession.isExistDtx());
		try (TXHandle h = TX.required()) {
			// A fresh transaction that saves nothing, so the route comes from the DBRoute while
			// the type is reused from the first block.
			kd.bos.ext.bd.tx.ec.consumer.ECServiceHelper.execute("cloud", "app", "job_bd_service", param, new DBRoute("route"), type, ids(2L), false);
			ECGlobalSession session = ECGlobalSession.latest();
			assertEquals(getClass().getName(), session.getScenesCode());
			assertEquals("route", session.getRouteKey());
			assertEquals(Arrays.asList("2"), session.getBranches().get(0).bizIds);
		}
		DynamicObjectCollection rows = branchRows(getClass().getName());
		// Both registrations share one scene row, which holds one branch row per service in
		// registration order.
		assertEquals(Arrays.asList("job_service", "job_bd_service"), Arrays.asList(rows.get(0).getString("b_code"), rows.get(1).getString("b_code")));
	}

	@Test
	public void refusesOutsideATransactionAndWithoutAWriteOrRoute() {
		assertEquals("最终一致性服务必须在事务内注册。", assertThrows(RuntimeException.class, () -> ECServiceHelper.execute("cloud", "app", "s", param, new DBRoute("route"), ORDER, ids(1L), false)).getMessage());
		try (TXHandle h = TX.required()) {
			String noWrite = "上文中未写库，请改用指定DBRoute的方法。";
			// Inside a transaction but with no write and no DBRoute, both overloads are refused
			// with the same message and no session begins.
			assertEquals(noWrite, assertThrows(RuntimeException.class, () -> ECServiceHelper.execute("cloud", "app", "s", param, ORDER, ids(1L), false)).getMessage());
			assertEquals(noWrite, assertThrows(RuntimeException.class, () -> ECServiceHelper.execute("cloud", "app", "s", param, "scene", ORDER, ids(1L), false)).getMessage());
			assertFalse(ECGlobalSession.isExistDtx());
		}
	}

	@Test
	public void laterRegistrationsJoinTheSessionAndStoreTheirBranchOnce() {
		try (TXHandle h = TX.required()) {
			saveOrder(3L);
			ECServiceHelper.execute("cloud", "app", "once_service", param, "given.scene", ORDER, ids(3L), false);
			ECGlobalSession session = ECGlobalSession.latest();
			ECServiceHelper.execute("cloud", "app", "once_service", param, "given.scene", ORDER, ids(4L), false);
			// The second registration joins the open session instead of beginning another, adding
			// a second branch.
			assertSame(session, ECGlobalSession.latest());
			assertEquals("given.scene", session.getScenesCode());
			assertEquals(2, session.getBranches().size());
		}
		// Another tenant misses the cache and finds the stored branch row.
		RequestContext.set(new RequestContext("other_tenant", "account"));
		try (TXHandle h = TX.required()) {
			saveOrder(5L);
			ECServiceHelper.execute("cloud", "app", "once_service", param, "given.scene", ORDER, ids(5L), false);
		}
		// Three registrations of once_service across two tenants leave a single branch row.
		assertEquals(1, branchRows("given.scene").size());
	}

	@Test
	public void aFailureStoringTheSceneIsOnlyLogged() {
		// Without a request context the scene row is not stored. The test expects that failure to
		// be logged only, with the branch still registered and the transaction not marked for
		// rollback.
		RequestContext.set(null);
		try (TXHandle h = TX.required()) {
			saveOrder(6L);
			ECServiceHelper.execute("cloud", "app", "failed_service", param, "failed.scene", ORDER, ids(6L), false);
			assertEquals("failed_service", ECGlobalSession.latest().getBranches().get(0).serviceName);
			assertFalse(h.isRollbackOnly());
		}
		assertNull(branchRows("failed.scene"));
	}
}
