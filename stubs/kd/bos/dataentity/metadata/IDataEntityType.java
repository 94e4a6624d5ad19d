// Stands in for the host platform's IDataEntityType: the type of a DynamicObject, named by its entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
	String getName();
}
