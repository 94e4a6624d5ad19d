// Stands in for the host platform's BusinessDataServiceHelper: reads the in-memory store that SaveServiceHelper writes.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(entityName);
	}

	/** The stored object of the entity whose properties equal every filter's value, or null; all fields are loaded. */
	public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
		for (DynamicObject object : SaveServiceHelper.STORE) {
			boolean matches = entityName.equals(object.getDataEntityType().getName());
			for (QFilter filter : filters) {
				matches &= filter.getValue().equals(object.get(filter.getProperty()));
			}
			if (matches) {
				return object;
			}
		}
		return null;
	}
}
