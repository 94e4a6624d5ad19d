// Stands in for the host platform's SaveServiceHelper: saves into one in-memory store.
package kd.bos.servicehelper.operation;

import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;

public class SaveServiceHelper {
	/** Every saved object, each once. */
	public static final CopyOnWriteArrayList<DynamicObject> STORE = new CopyOnWriteArrayList<>();

	public static void save(DynamicObject[] dataEntities) {
		for (DynamicObject object : dataEntities) {
			STORE.addIfAbsent(object);
			TX.setWrittenRouteKey(object.getDataEntityType().getName());
		}
	}
}
