// Stand-in for the host platform's database route. Every route leads to the stand-in's one
// in-memory database.
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
