/*
 * Stand-in for the scheduler's plan description.
 */
package kd.bos.schedule.api;

import java.util.Calendar;

public class PlanInfo {

    private String id;
    private String jobId;
    private String name;
    private String number;
    private Calendar startTime;
    private Calendar endTime;
    private RepeatModeEnum repeatMode;
    private String cronExpression;
    private String daysExp;
    private String monthsExp;
    private String weekdaysExp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public RepeatModeEnum getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatModeEnum repeatMode) {
        this.repeatMode = repeatMode;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public String getDaysExp() {
        return daysExp;
    }

    public void setDaysExp(String daysExp) {
        this.daysExp = daysExp;
    }

    public void setMonthsExp(String monthsExp) {
        this.monthsExp = monthsExp;
    }

    public String getWeekdaysExp() {
        return weekdaysExp;
    }

    public void setWeekdaysExp(String weekdaysExp) {
        this.weekdaysExp = weekdaysExp;
    }
}
