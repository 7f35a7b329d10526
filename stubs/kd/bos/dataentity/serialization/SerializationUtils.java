/*
 * Stand-in for the platform's serialization helper, handing on to gson.
 */
package kd.bos.dataentity.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class SerializationUtils {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private SerializationUtils() {
    }

    public static String toJsonString(Object object) {
        return GSON.toJson(object);
    }
}
