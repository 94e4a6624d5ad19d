/*
 * Tests the provider base class. An idempotent service runs its work once per key and replays the
 * stored result on a repeat. A failure inside a transaction marks that transaction for rollback,
 * is rethrown and frees the key for a retry. A plain service runs on every call.
 */
package kd.bos.ext.bd.tx.ec.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;

public class BaseEcServiceTest {

	/** Idempotent by its param, which is the key. */
	static class CountingService extends BaseEcService implements IdempotentService {
		/**
		 * Counts doExecute calls, failed ones included, which is why the retry in the failure test
		 * reports run 2.
		 */
		int runs;
		boolean fail;

		@Override
		public IdempotentProperties getIdempotentProperties(Object param, Object lastReturn) {
			IdempotentProperties properties = new IdempotentProperties();
			properties.setIdempotentKey((String) param);
			return properties;
		}

		@Override
		protected DtxResponse doExecute(Object param, Object lastReturn) {
			runs++;
			if (fail) {
				throw new IllegalStateException("down");
			}
			return new CommonDtxResponse(param + " run " + runs);
		}
	}

	@Test
	public void aRepeatReturnsTheFirstCallsStoredResult() throws Exception {
		CountingService service = new CountingService();
		// Each test uses its own key because recorded keys live in a static store and outlast the
		// service instance.
		DtxResponse first = service.execute("repeat", null);
		DtxResponse repeat = service.execute("repeat", null);
		assertEquals(new CommonDtxResponse("repeat run 1"), first);
		assertEquals(first, repeat);
		// The repeat is rebuilt from the stored result, so it equals the first response but is a
		// different object.
		assertNotSame(first, repeat);
		assertEquals(1, service.runs);
	}

	@Test
	public void aFailureIsRolledBackAndRethrownAndARetryRunsAgain() throws Exception {
		CountingService service = new CountingService();
		service.fail = true;
		try (TXHandle h = TX.required()) {
			assertEquals("down", assertThrows(IllegalStateException.class, () -> service.execute("fail", null)).getMessage());
			// The handle joined nothing, so it owns the flag that the failed call set.
			assertTrue(h.isRollbackOnly());
		}
		service.fail = false;
		assertEquals(new CommonDtxResponse("fail run 2"), service.execute("fail", null));
	}

	@Test
	public void aPlainServiceRunsEveryTime() throws Exception {
		int[] runs = {0};
		BaseEcService plain = new BaseEcService() {
			@Override
			protected DtxResponse doExecute(Object param, Object lastReturn) {
				runs[0]++;
				return null;
			}
		};
		plain.execute("plain", null);
		plain.execute("plain", null);
		assertEquals(2, runs[0]);
	}
}
