/*
 * Stand-in for the distributed transaction's service parameter: named values.
 */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}
