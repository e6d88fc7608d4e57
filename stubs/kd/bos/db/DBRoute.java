/* Stand-in for the host platform's database route; every route of the stand-in leads to the one in-memory database of DB. */
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
