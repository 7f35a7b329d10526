/*
 * Status changes of subscription tasks made outside a task run.
 */
package kd.hr.hrptc.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class ScheduleTaskServiceHelper {

    private ScheduleTaskServiceHelper() {
    }

    /**
     * Gives the subscription record's pending tasks the stopped status, and its running ones too
     * when stopRunning is set.
     */
    public static void stop(Long subscribeId, boolean stopRunning) {
        DynamicObject[] tasks = ReportCenterServiceHelper.SUBSCRIBE_TASK_HELPER.loadDynamicObjectArray(new QFilter[]{
            new QFilter("subscriberecord", "=", subscribeId),
            new QFilter("runstatus", "in", stopRunning ? List.of("0", "5") : List.of("0"))});
        for (DynamicObject task : tasks) {
            task.set("runstatus", "3");
        }
        ReportCenterServiceHelper.saveTasks(tasks);
    }

    /**
     * The text stored in a failed task's errormsg.
     */
    public static String getErrorMsg(Exception exception) {
        return exception.toString();
    }
}
