/*
 * A report subscription record as the service reads and writes it: the report, its group and the
 * subscribing user, the schedule key (cycle, cron, last cron) and the scheduler plan and job ids.
 */
package kd.hr.hrptc.common.model.subscribe;

public class ReportSubscribeConfigBo {

    /**
     * Null until the record is saved. Saving with an id that matches no stored record, like -5 in
     * the tests, stores a new record under a fresh id.
     */
    private Long id;
    private Long reportId;
    private Long reportGroupId;
    private Long userId;
    /**
     * In the tests this is day, week, month or year, and the plan's repeat mode follows it.
     */
    private String cycle;
    private String cronExpr;
    /**
     * Null or blank means no last plan. The tests treat null, empty and blank as the same key.
     */
    private String lastCronExpr;
    /**
     * Set by createSchedulePlan. Records that share a key share this plan.
     */
    private String schedulePlanId;
    /**
     * Null when there is no last cron. The last plan's name and number start with L_.
     */
    private String schedulePlanLastId;
    /**
     * One job per key, held by every record of that key.
     */
    private String scheduleJobId;
    /**
     * Stored and read back as given; the tests save it as 1.
     */
    private String runStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getReportGroupId() {
        return reportGroupId;
    }

    public void setReportGroupId(Long reportGroupId) {
        this.reportGroupId = reportGroupId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getCycle() {
        return cycle;
    }

    public void setCycle(String cycle) {
        this.cycle = cycle;
    }

    public String getCronExpr() {
        return cronExpr;
    }

    public void setCronExpr(String cronExpr) {
        this.cronExpr = cronExpr;
    }

    public String getLastCronExpr() {
        return lastCronExpr;
    }

    public void setLastCronExpr(String lastCronExpr) {
        this.lastCronExpr = lastCronExpr;
    }

    public String getSchedulePlanId() {
        return schedulePlanId;
    }

    public void setSchedulePlanId(String schedulePlanId) {
        this.schedulePlanId = schedulePlanId;
    }

    public String getSchedulePlanLastId() {
        return schedulePlanLastId;
    }

    public void setSchedulePlanLastId(String schedulePlanLastId) {
        this.schedulePlanLastId = schedulePlanLastId;
    }

    public String getScheduleJobId() {
        return scheduleJobId;
    }

    public void setScheduleJobId(String scheduleJobId) {
        this.scheduleJobId = scheduleJobId;
    }

    public String getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(String runStatus) {
        this.runStatus = runStatus;
    }
}
