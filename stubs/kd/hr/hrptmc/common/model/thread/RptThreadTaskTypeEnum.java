/*
 * Stand-in for the report-management side's thread task kinds.
 */
package kd.hr.hrptmc.common.model.thread;

public enum RptThreadTaskTypeEnum {
    REPORT_SUBSCRIBE
}
