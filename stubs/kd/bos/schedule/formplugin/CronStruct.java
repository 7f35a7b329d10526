/*
 * Stand-in for the scheduler's cron parser: splits a Quartz cron (seconds, minutes, hours, day of
 * month, month, day of week, optional year) into its fields.
 */
package kd.bos.schedule.formplugin;

public class CronStruct {

    private final String[] fields;

    private CronStruct(String[] fields) {
        this.fields = fields;
    }

    public static CronStruct parse(String cron) {
        String[] fields = cron == null ? new String[0] : cron.trim().split("\\s+");
        if (fields.length < 6 || fields.length > 7) {
            throw new IllegalArgumentException("not a cron expression: " + cron);
        }
        return new CronStruct(fields);
    }

    public String getDayOfMonth() {
        return fields[3];
    }

    public String getMonth() {
        return fields[4];
    }

    public String getDayOfWeek() {
        return fields[5];
    }

    @Override
    public String toString() {
        return String.join(" ", fields);
    }
}
