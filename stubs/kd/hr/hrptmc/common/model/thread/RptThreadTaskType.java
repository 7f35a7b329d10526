/*
 * Stand-in for the report-management side's thread task type.
 */
package kd.hr.hrptmc.common.model.thread;

public class RptThreadTaskType {

    public RptThreadTaskType(RptThreadTaskTypeEnum type) {
    }
}
