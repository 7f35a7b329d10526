/*
 * Stand-in for the platform's collection of rows returned by a query.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public DynamicObjectCollection(Collection<DynamicObject> rows) {
        super(rows);
    }
}
