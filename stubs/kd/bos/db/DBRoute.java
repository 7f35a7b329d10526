/*
 * Stand-in for the platform's database route: the in-memory store has one route only.
 */
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
