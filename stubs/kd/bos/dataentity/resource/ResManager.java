/*
 * Stand-in for the platform's resource manager: gives the default text of a resource key.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object[] args) {
        return text;
    }
}
