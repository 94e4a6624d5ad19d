// Stands in for the host platform's QFilter: a property compared with a value; the stand-in store reads every compare as "=".
package kd.bos.orm.query;

public class QFilter {
	private final String property;
	private final Object value;

	public QFilter(String property, String compare, Object value) {
		this.property = property;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}
}
