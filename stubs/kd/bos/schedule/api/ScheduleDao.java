/*
 * Stand-in for the scheduler's plan store: keeps the plans in memory.
 */
package kd.bos.schedule.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScheduleDao {

    private final Map<String, PlanInfo> plans = new ConcurrentHashMap<>();

    public boolean existed(String planId) {
        return plans.containsKey(planId);
    }

    public PlanInfo get(String planId) {
        return plans.get(planId);
    }

    public void save(PlanInfo planInfo) {
        plans.put(planInfo.getId(), planInfo);
    }

    public void delete(String planId) {
        plans.remove(planId);
    }
}
