/*
 * Stand-in for the scheduler's plan repeat modes.
 */
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    NONE, ByDays, ByWeeks, ByMonths, ByYears
}
