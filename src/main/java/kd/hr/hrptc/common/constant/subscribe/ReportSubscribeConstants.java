/*
 * Constants of report subscriptions, shared by the services that implement it.
 */
package kd.hr.hrptc.common.constant.subscribe;

public interface ReportSubscribeConstants {
}
