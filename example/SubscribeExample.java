/*
 * The README's example: does a caller's part on data it makes itself. It subscribes two users to a
 * report, runs their subscription tasks, then unsubscribes the report, printing each result.
 */
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.thread.HRThreadExecutorService;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.server.ScheduleService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.business.servicehelper.ReportCenterServiceHelper;
import kd.hr.hrptc.business.subscribe.ReportSubscribeConfigService;
import kd.hr.hrptc.business.task.SubscribeScheduleTaskService;
import kd.hr.hrptc.common.model.subscribe.ReportSubscribeConfigBo;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.repdesign.ReportDataService;
import kd.hr.hrptmc.business.repdesign.RptPermService;

public class SubscribeExample {

    /**
     * Shared by main and subscribe, so every record, plan and job here goes through one service
     * instance.
     */
    private static final ReportSubscribeConfigService SERVICE = new ReportSubscribeConfigService();
    /**
     * Used only at the end, to ask the scheduler's own stores whether each record's plans and job
     * survived unsubscribing.
     */
    private static final ScheduleService.ObjectFactory SCHEDULER = ScheduleService.getInstance().getObjectFactory();

    public static void main(String[] args) throws Exception {
        // The report is saved first because every later call needs its generated id. Its name and
        // number are printed again later through getSubscribeReportDy and getReportName.
        HRBaseServiceHelper reports = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject report = reports.generateEmptyDynamicObject();
        report.set("name", "Headcount by org");
        report.set("number", "HC_ORG");
        long reportId = reports.saveOne(report).getLong("id");
        // Four rows, in orgs 1, 1, 2 and 3 and depts 10, 11, 20 and 30. None of the user filters
        // below admits org 3.
        ReportDataService.putRows(reportId, List.of(Map.of("org", 1L, "dept", 10L), Map.of("org", 1L, "dept", 11L),
            Map.of("org", 2L, "dept", 20L), Map.of("org", 3L, "dept", 30L)));
        // Row filters per user: 1001 sees org 1 and 1002 sees org 2. The task run records each one
        // as that task's dataqfilter.
        RptPermService.putRptPerm(1001L, reportId, new QFilter("org", "=", 1L));
        RptPermService.putRptPerm(1002L, reportId, new QFilter("org", "=", 2L));
        // F7 field filters on dept. The task stores them as f7qfilter, a JSON map from field name
        // to filter text.
        RptPermService.putQueryFieldPerm(1001L, reportId, "dept", new QFilter("dept", "in", List.of(10L, 11L)));
        RptPermService.putQueryFieldPerm(1002L, reportId, "dept", new QFilter("dept", "in", List.of(20L, 21L)));
        // Registers dept as an admin-org field of the report under 501, the same value the struct
        // permission on the next line names.
        AnalyseObjectService.getInstance().putAdminOrgField(reportId, "dept", 501L);
        // A struct filter for 1002 only. The task's admorgf7qfilter keys it under dept by the
        // fourth argument, here 1.
        RptPermService.putStructPerm(1002L, reportId, 501L, 1L, new QFilter("dept", "=", 20L));

        // Both users take the weekly Monday key. Only the second adds a Friday last cron, which
        // also gives its record a last plan.
        ReportSubscribeConfigBo first = subscribe(reportId, 1001L, null);
        ReportSubscribeConfigBo second = subscribe(reportId, 1002L, "0 0 18 ? * FRI");
        System.out.println("== Subscriptions of report " + reportId);
        // The last cron is part of the lookup key, so this call asks for the key with a null last
        // cron.
        SERVICE.getReportSubscribeConfigs(reportId, "week", "0 0 8 ? * MON", null)
            .forEach(bo -> System.out.println("key week/MON/no last cron: " + describe(bo)));
        System.out.println("user 1002: " + describe(SERVICE.getReportSubscribeConfig(reportId, 1002L)));
        // User 1003 never subscribed, so this prints null rather than a record.
        System.out.println("user 1003: " + SERVICE.getReportSubscribeConfig(reportId, 1003L));
        // Reads the report through the record: the id, name and number saved above, plus group 42,
        // which subscribe sets.
        DynamicObject reportDy = SERVICE.getSubscribeReportDy(first.getId());
        System.out.println("report of record " + first.getId() + ": id " + reportDy.getLong("report.id") + ", name "
            + reportDy.getString("report.name") + ", number " + reportDy.getString("report.number") + ", group "
            + reportDy.getLong("reportgroup.id"));
        System.out.println("report name: " + SERVICE.getReportName(reportId));
        // No record has id -1, so this prints null.
        System.out.println("report of record -1: " + SERVICE.getSubscribeReportId(-1L));

        System.out.println("== Task run");
        for (ReportSubscribeConfigBo bo : List.of(first, second)) {
            // One pending task (runstatus 0) per record. The run acts only on pending tasks of the
            // listed records, so without these tasks it has nothing to do.
            DynamicObject task = ReportCenterServiceHelper.SUBSCRIBE_TASK_HELPER.generateEmptyDynamicObject();
            task.set("subscriberecord", bo.getId());
            task.set("user", bo.getUserId());
            task.set("runstatus", "0");
            task.set("createtime", new Date());
            ReportCenterServiceHelper.SUBSCRIBE_TASK_HELPER.saveOne(task);
        }
        // The run's parameters are the report id and the list of record ids whose tasks it takes.
        new SubscribeScheduleTaskService().execute(Map.of("reportId", reportId,
            "subscribeId", List.of(first.getId(), second.getId())));
        // The run's work goes to the HR thread pool. Reading the tasks before this wait could
        // still find them pending.
        HRThreadExecutorService.awaitAll();
        // Ordered by createtime, so the first user's task prints first. As the task test checks,
        // tasks finished in one run share one esindex.
        for (DynamicObject task : ReportCenterServiceHelper.SUBSCRIBE_TASK_HELPER.query("id", new QFilter[]{
            new QFilter("subscriberecord", "in", List.of(first.getId(), second.getId()))}, "createtime asc")) {
            System.out.println("task of user " + task.getLong("user.id") + ": runstatus " + task.getString("runstatus")
                + ", count " + task.get("count") + ", esindex " + task.get("esindex") + ", dataqfilter "
                + task.get("dataqfilter") + ", f7qfilter " + task.get("f7qfilter") + ", admorgf7qfilter "
                + task.get("admorgf7qfilter"));
        }

        System.out.println("== Unsubscribe");
        // Removes every record of the report, stops their pending tasks and releases the plans and
        // jobs they held. Each line below therefore prints a null record and false for every kept
        // flag.
        SERVICE.deleteSubscribe(reportId);
        for (ReportSubscribeConfigBo bo : List.of(first, second)) {
            System.out.println("user " + bo.getUserId() + ": record " + SERVICE.getReportSubscribeConfig(reportId, bo.getUserId())
                + ", plan kept " + SCHEDULER.getScheduleDao().existed(bo.getSchedulePlanId())
                + ", last plan kept " + (bo.getSchedulePlanLastId() != null && SCHEDULER.getScheduleDao().existed(bo.getSchedulePlanLastId()))
                + ", job kept " + (SCHEDULER.getJobDao().get(bo.getScheduleJobId()) != null));
        }
    }

    /** Subscribes a user the way a caller does: the key's job, then the plans, then the record. */
    private static ReportSubscribeConfigBo subscribe(long reportId, long userId, String cronLast) {
        // Starts from a new object on every call. The test helper instead loads the user's stored
        // record, so a repeated call there updates it.
        ReportSubscribeConfigBo bo = new ReportSubscribeConfigBo();
        bo.setReportId(reportId);
        bo.setReportGroupId(42L);
        bo.setUserId(userId);
        bo.setCycle("week");
        bo.setCronExpr("0 0 8 ? * MON");
        bo.setLastCronExpr(cronLast);
        JobInfo job = new JobInfo();
        // A null id means no record yet holds this report, cycle, cron and last cron, so a job is
        // created. Otherwise the user shares the existing job.
        job.setId(SERVICE.getScheduleJobByReportAndCycle(reportId, "week", "0 0 8 ? * MON", cronLast));
        if (job.getId() == null) {
            job = SERVICE.createScheduleJob(reportId, bo, "HC_ORG", "Headcount by org");
        }
        // Writes the plan id into bo, and also the last plan id when a last cron is set. This must
        // therefore run before the record is saved.
        SERVICE.createSchedulePlan(bo, job, userId, "HC_ORG", "Headcount by org");
        bo.setScheduleJobId(job.getId());
        SERVICE.saveReportSubscribeConfig(bo);
        // Re-reads the record, because the stored copy carries the generated id that the tasks and
        // the unsubscribe checks use.
        return SERVICE.getReportSubscribeConfig(reportId, userId);
    }

    /**
     * Unset fields print as null, so a record without a last cron shows last plan null.
     */
    private static String describe(ReportSubscribeConfigBo bo) {
        return "record " + bo.getId() + " of user " + bo.getUserId() + ", cycle " + bo.getCycle() + ", cron "
            + bo.getCronExpr() + ", last cron " + bo.getLastCronExpr() + ", plan " + bo.getSchedulePlanId()
            + ", last plan " + bo.getSchedulePlanLastId() + ", job " + bo.getScheduleJobId();
    }
}
