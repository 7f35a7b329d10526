/*
 * Access to the report center's subscription tasks. A task belongs to a subscription record and
 * its user; its runstatus is "0" pending, "5" running, "1" finished, "2" failed or "3" stopped.
 */
package kd.hr.hrptc.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class ReportCenterServiceHelper {

    public static final HRBaseServiceHelper SUBSCRIBE_TASK_HELPER = new HRBaseServiceHelper("hrptmc_subscribetask");

    private ReportCenterServiceHelper() {
    }

    public static void saveTasks(DynamicObject[] tasks) {
        for (DynamicObject task : tasks) {
            SUBSCRIBE_TASK_HELPER.saveOne(task);
        }
    }
}
