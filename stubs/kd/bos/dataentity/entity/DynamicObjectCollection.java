// Stands in for the host platform's DynamicObjectCollection: the entry rows of one entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private final String entryName;

	public DynamicObjectCollection(String entryName) {
		this.entryName = entryName;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(entryName);
		add(row);
		return row;
	}
}
