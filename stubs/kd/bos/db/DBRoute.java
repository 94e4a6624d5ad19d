// Stands in for the host platform's DBRoute: a database route named by its route key.
package kd.bos.db;

public class DBRoute {
	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public String getRouteKey() {
		return routeKey;
	}
}
