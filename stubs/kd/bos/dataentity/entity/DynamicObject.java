// Stands in for the host platform's DynamicObject: an entity's named properties and entry rows, in memory.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObject {
	private final String entityName;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(String entityName) {
		this.entityName = entityName;
	}

	public IDataEntityType getDataEntityType() {
		return () -> entityName;
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public Object get(String name) {
		return values.get(name);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	/** The entry rows under that name, empty until rows are added. */
	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) values.computeIfAbsent(name, DynamicObjectCollection::new);
	}
}
