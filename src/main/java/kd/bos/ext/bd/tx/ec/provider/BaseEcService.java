/*
 * Wraps a service's business logic in doExecute with optional idempotency. If the concrete service
 * also implements IdempotentService, execute asks the idempotency helper whether this call
 * duplicates one already in progress or done. In that case it returns the first call's stored
 * result. Otherwise it runs doExecute in a transaction and records the outcome. Services without
 * that interface run doExecute directly, with no extra transaction.
 */
package kd.bos.ext.bd.tx.ec.provider;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.idemponent.helper.IdempotentServiceHelper;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class BaseEcService extends EventualConsistencyService {
	private static Log logger = LogFactory.getLog(BaseEcService.class);

	@Override
	public DtxResponse execute(Object param, Object lastReturn) throws Exception {
		if(this instanceof IdempotentService) {
			IdempotentProperties idemProp = ((IdempotentService) this).getIdempotentProperties(param, lastReturn);
			//调用幂等处理
			boolean isConcurrent = IdempotentServiceHelper.idempotent(idemProp);
			//判断是否并发，若是并发，则获取第一次调用的结果，若不是，则正常执行业务
			if (isConcurrent) {
				// The first call's result is read back as a CommonDtxResponse from the JSON saved
				// by executeCompleted.
				return (DtxResponse) IdempotentServiceHelper.getConcurrentResult(idemProp, CommonDtxResponse.class);
			} else {
				try (TXHandle h = TX.required()) {
					try {
						DtxResponse dtxResponse = doExecute(param, lastReturn);
						String result = JsonUtils.getParasStr(dtxResponse);
						// Records the serialized response under the idempotent key, so duplicates
						// of this call can read it.
						IdempotentServiceHelper.executeCompleted(idemProp.getStorageStrategy(), idemProp.getDbRoute(),idemProp.getIdempotentKey(), idemProp.getConcurrentPolicy(), result);
						return dtxResponse;
					} catch (Exception e) {
						h.markRollback();
						logger.error("服务调用异常:", e);
						// After marking rollback, the failure is recorded against the same key and
						// the original exception is rethrown to the caller.
						IdempotentServiceHelper.executeException(idemProp.getStorageStrategy(), idemProp.getDbRoute(), idemProp.getIdempotentKey());
						throw e;
					}
				}
			}
		}else{
			return doExecute( param, lastReturn);
		}
	}
	/**
	 * 实际调用方法实现此方法
	 * @param param param
	 * @param lastReturn lastReturn
	 * @throws Exception
	 */
	protected abstract DtxResponse doExecute(Object param, Object lastReturn) throws Exception;
}
