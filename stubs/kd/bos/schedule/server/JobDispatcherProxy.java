/*
 * Stand-in for the scheduler's dispatcher: stores jobs and plans in the ScheduleService stores.
 */
package kd.bos.schedule.server;

import kd.bos.id.ID;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

public class JobDispatcherProxy {

    private final ScheduleService.ObjectFactory factory = ScheduleService.getInstance().getObjectFactory();

    public String createJob(JobInfo jobInfo) {
        factory.getJobDao().save(jobInfo);
        return jobInfo.getId();
    }

    /** Keeps the plan's id when it has one, else gives it a new one. */
    public String createPlan(PlanInfo planInfo) {
        if (planInfo.getId() == null || planInfo.getId().isEmpty()) {
            planInfo.setId(ID.genStringId());
        }
        factory.getScheduleDao().save(planInfo);
        return planInfo.getId();
    }

    public String updatePlan(PlanInfo planInfo) {
        factory.getScheduleDao().save(planInfo);
        return planInfo.getId();
    }
}
