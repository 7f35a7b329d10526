/*
 * Stand-in for the platform's permission service: a user is a super user when the caller made it
 * one.
 */
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PermissionServiceHelper {

    private static final Set<Long> SUPER_USERS = ConcurrentHashMap.newKeySet();

    private PermissionServiceHelper() {
    }

    public static void addSuperUser(long userId) {
        SUPER_USERS.add(userId);
    }

    public static boolean isSuperUser(long userId) {
        return SUPER_USERS.contains(userId);
    }
}
