// Stands in for the host platform's Log.
package kd.bos.logging;

public interface Log {
	void error(String message, Throwable throwable);
}
