/*
 * Checks ReportSubscribeConfigService against stored records, the scheduler's plan and job stores,
 * and subscription tasks. Each test saves its own report and subscribes users through a helper
 * that calls the service in a caller's order: find or create the key's job, create the plans, then
 * save the record. Assertions read back through the service and also ask the scheduler directly
 * whether plans and jobs still exist. The cases cover users sharing one plan and job, name
 * capping, moving between keys, release only once no record holds a plan, unsubscribing a report,
 * and a deletion that fails inside its transaction.
 */
package kd.hr.hrptc.business.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.server.ScheduleService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.business.servicehelper.ReportCenterServiceHelper;
import kd.hr.hrptc.common.model.subscribe.ReportSubscribeConfigBo;

class ReportSubscribeConfigServiceTest {

    /**
     * Cron texts of the day and week keys. The weekly one's day-of-week field, MON, becomes the
     * plan's weekdays.
     */
    private static final String DAILY = "0 0 8 * * ?";
    private static final String WEEKLY = "0 0 8 ? * MON";

    private final ReportSubscribeConfigService service = new ReportSubscribeConfigService();
    /**
     * The scheduler's plan and job stores are read directly, so existence is checked without going
     * through the service.
     */
    private final ScheduleDao plans = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
    private final JobDao jobs = ScheduleService.getInstance().getObjectFactory().getJobDao();

    /**
     * The number is the name with RPT_ in front, as the first test asserts.
     */
    static long saveReport(String name) {
        HRBaseServiceHelper reports = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject report = reports.generateEmptyDynamicObject();
        report.set("name", name);
        report.set("number", "RPT_" + name);
        return reports.saveOne(report).getLong("id");
    }

    /** Subscribes a user the way a caller does: the key's job, then the plans, then the record. */
    private ReportSubscribeConfigBo subscribe(long reportId, long userId, String cycle, String cron, String cronLast) {
        // Loads the user's stored record, so a second call for the same user updates it and keeps
        // its id instead of adding a record.
        ReportSubscribeConfigBo bo = service.getReportSubscribeConfig(reportId, userId);
        if (bo == null) {
            bo = new ReportSubscribeConfigBo();
        }
        bo.setReportId(reportId);
        bo.setReportGroupId(7L);
        bo.setUserId(userId);
        bo.setCycle(cycle);
        bo.setCronExpr(cron);
        bo.setLastCronExpr(cronLast);
        JobInfo job = new JobInfo();
        // Finds the job of the report, cycle, cron and last cron key. A null result means the key
        // is new and gets its own job.
        job.setId(service.getScheduleJobByReportAndCycle(reportId, cycle, cron, cronLast));
        if (job.getId() == null) {
            job = service.createScheduleJob(reportId, bo, "RPT", "report");
        }
        // Writes the plan ids into bo, which is why this runs before the save.
        service.createSchedulePlan(bo, job, userId, "RPT", "report");
        bo.setScheduleJobId(job.getId());
        service.saveReportSubscribeConfig(bo);
        return service.getReportSubscribeConfig(reportId, userId);
    }

    @Test
    void givesTheReportOfASubscription() {
        long reportId = saveReport("Headcount");
        ReportSubscribeConfigBo bo = subscribe(reportId, 1L, "day", DAILY, null);

        // The report id is read back through the record.
        assertEquals(reportId, service.getSubscribeReportId(bo.getId()));
        // Record id -1 matches nothing, so the lookup gives null.
        assertNull(service.getSubscribeReportId(-1L));
        DynamicObject reportDy = service.getSubscribeReportDy(bo.getId());
        assertEquals("Headcount", reportDy.getString("report.name"));
        assertEquals("RPT_Headcount", reportDy.getString("report.number"));
        // Group 7 comes from the subscribe helper.
        assertEquals(7L, reportDy.getLong("reportgroup.id"));
        // getReportName gives a localized value, so the plain name comes through getLocaleValue.
        assertEquals("Headcount", service.getReportName(reportId).getLocaleValue());
    }

    @Test
    void savesNewAndStoredRecords() {
        long reportId = saveReport("Turnover");
        ReportSubscribeConfigBo bo = subscribe(reportId, 1L, "day", DAILY, null);
        // Saving a stored record again keeps its id and stores the new run status.
        bo.setRunStatus("1");
        service.saveReportSubscribeConfig(bo);
        ReportSubscribeConfigBo updated = service.getReportSubscribeConfig(reportId, 1L);
        assertEquals(bo.getId(), updated.getId());
        assertEquals("1", updated.getRunStatus());

        // -5 matches no record, so the save creates a new one for user 2 under a generated id and
        // leaves user 1's record in place.
        bo.setId(-5L);
        bo.setUserId(2L);
        service.saveReportSubscribeConfig(bo);
        ReportSubscribeConfigBo created = service.getReportSubscribeConfig(reportId, 2L);
        assertNotEquals(-5L, created.getId());
        assertNotNull(service.getReportSubscribeConfig(reportId, 1L));
    }

    @Test
    void usersOfOneKeyShareOnePlanAndJob() {
        long reportId = saveReport("Salary");
        // Empty and null last crons form one key, so both users share a plan and a job and neither
        // gets a last plan.
        ReportSubscribeConfigBo first = subscribe(reportId, 1L, "day", DAILY, "");
        ReportSubscribeConfigBo second = subscribe(reportId, 2L, "day", DAILY, null);

        assertEquals(first.getSchedulePlanId(), second.getSchedulePlanId());
        assertEquals(first.getScheduleJobId(), second.getScheduleJobId());
        assertNull(second.getSchedulePlanLastId());
        assertEquals(2, service.getReportSubscribeConfigs(reportId, "day", DAILY, null).size());
        // Cycle is part of the key: the same cron under week finds nothing.
        assertTrue(service.getReportSubscribeConfigs(reportId, "week", DAILY, null).isEmpty());
        assertNull(service.getReportSubscribeConfig(reportId, 3L));
        // The second record also holds the job, so it counts as referenced by another
        // subscription.
        assertTrue(service.isScheduleJobRefByOtherSubscribe(first.getScheduleJobId(), first.getId()));
        // A blank last cron also matches the key stored with an empty one.
        assertEquals(first.getScheduleJobId(), service.getScheduleJobByReportAndCycle(reportId, "day", DAILY, " "));
    }

    @Test
    void createsJobWithParamsAndCappedNames() {
        // A 40-character name comes out at exactly 50 characters, so the service adds to the given
        // name and cuts the result at 50.
        String longName = "N".repeat(40);
        ReportSubscribeConfigBo bo = new ReportSubscribeConfigBo();
        bo.setCycle("week");
        bo.setCronExpr(WEEKLY);
        JobInfo job = service.createScheduleJob(9L, bo, longName, longName);

        JobInfo stored = jobs.get(job.getId());
        assertEquals(50, stored.getName().length());
        assertEquals(50, stored.getNumber().length());
        // The job carries its key as parameters. The report id is stored as a string, and the
        // cronLast entry is present with a null value.
        Map<String, Object> params = new HashMap<>();
        params.put("reportId", "9");
        params.put("cycle", "week");
        params.put("cron", WEEKLY);
        params.put("cronLast", null);
        assertEquals(params, stored.getParams());
    }

    @Test
    void givesALastPlanWithCronFieldsAndRepeatMode() {
        long reportId = saveReport("Attendance");
        String longName = "N".repeat(40);
        ReportSubscribeConfigBo bo = new ReportSubscribeConfigBo();
        bo.setReportId(reportId);
        bo.setCycle("week");
        bo.setCronExpr(WEEKLY);
        bo.setLastCronExpr("0 0 18 ? * FRI");
        JobInfo job = service.createScheduleJob(reportId, bo, longName, longName);
        service.createSchedulePlan(bo, job, 1L, longName, longName);

        // createSchedulePlan wrote both plan ids into bo.
        PlanInfo plan = plans.get(bo.getSchedulePlanId());
        PlanInfo last = plans.get(bo.getSchedulePlanLastId());
        assertEquals(job.getId(), plan.getJobId());
        // A weekly plan has no days expression; its weekdays come from the cron's day-of-week
        // field.
        assertNull(plan.getDaysExp());
        assertEquals("MON", plan.getWeekdaysExp());
        assertEquals(WEEKLY, plan.getCronExpression());
        assertEquals(RepeatModeEnum.ByWeeks, plan.getRepeatMode());
        assertTrue(plan.getName().length() <= 50 && plan.getNumber().length() <= 50);
        // The last plan's name and number are prefixed L_ and still capped at 50.
        assertTrue(last.getName().startsWith("L_") && last.getNumber().startsWith("L_"));
        assertEquals(50, last.getName().length());
        assertEquals("FRI", last.getWeekdaysExp());
    }

    @Test
    void changingASharedKeyGivesFreshPlansAndKeepsTheOthers() {
        long reportId = saveReport("Leave");
        ReportSubscribeConfigBo first = subscribe(reportId, 1L, "day", DAILY, null);
        ReportSubscribeConfigBo second = subscribe(reportId, 2L, "day", DAILY, null);

        // User 2 leaves the shared day key while user 1 still holds it, so fresh plans are made
        // and the day plan stays.
        ReportSubscribeConfigBo moved = subscribe(reportId, 2L, "month", "0 0 8 1 * ?", "0 0 20 L * ?");
        assertNotEquals(first.getSchedulePlanId(), moved.getSchedulePlanId());
        assertTrue(plans.existed(first.getSchedulePlanId()));
        assertEquals(RepeatModeEnum.ByMonths, plans.get(moved.getSchedulePlanId()).getRepeatMode());
        // The days expression 1 is the day-of-month field of the monthly cron.
        assertEquals("1", plans.get(moved.getSchedulePlanId()).getDaysExp());

        // Not shared any more: its own plan is updated in place, and the cleared last cron drops its last plan.
        ReportSubscribeConfigBo again = subscribe(reportId, 2L, "year", "0 0 8 1 1 ?", null);
        assertEquals(moved.getSchedulePlanId(), again.getSchedulePlanId());
        // The year cycle turns the repeat mode into ByYears.
        assertEquals(RepeatModeEnum.ByYears, plans.get(again.getSchedulePlanId()).getRepeatMode());
        assertNull(again.getSchedulePlanLastId());
        assertFalse(plans.existed(moved.getSchedulePlanLastId()));

        // Joining a key that exists takes its plans and drops the ones it held.
        ReportSubscribeConfigBo back = subscribe(reportId, 2L, "day", DAILY, null);
        assertEquals(first.getSchedulePlanId(), back.getSchedulePlanId());
        assertFalse(plans.existed(again.getSchedulePlanId()));
        // The record keeps its id through all three changes.
        assertEquals(second.getId(), back.getId());
    }

    @Test
    void releasesOnlyWhatNoOtherRecordHolds() {
        long reportId = saveReport("Training");
        ReportSubscribeConfigBo first = subscribe(reportId, 1L, "day", DAILY, "0 0 20 * * ?");
        ReportSubscribeConfigBo second = subscribe(reportId, 2L, "day", DAILY, "0 0 20 * * ?");

        // The id list names the records being let go. Here only first is named, so its plans and
        // job survive because second still holds them.
        service.deleteSchedulePlan(first.getSchedulePlanId(), first.getSchedulePlanLastId(), first.getScheduleJobId(),
            new ArrayList<>(List.of(first.getId())));
        assertTrue(plans.existed(first.getSchedulePlanId()));
        assertTrue(plans.existed(first.getSchedulePlanLastId()));
        assertNotNull(jobs.get(first.getScheduleJobId()));

        // Once the list covers every holder, both plans and the job are deleted.
        service.deleteSchedulePlan(first.getSchedulePlanId(), first.getSchedulePlanLastId(), first.getScheduleJobId(),
            new ArrayList<>(List.of(first.getId(), second.getId())));
        assertFalse(plans.existed(first.getSchedulePlanId()));
        assertFalse(plans.existed(first.getSchedulePlanLastId()));
        assertNull(jobs.get(first.getScheduleJobId()));
    }

    /**
     * A bare task with only its record and status, which is enough for the stop rules.
     */
    private static long addTask(long subscribeId, String runStatus) {
        DynamicObject task = ReportCenterServiceHelper.SUBSCRIBE_TASK_HELPER.generateEmptyDynamicObject();
        task.set("subscriberecord", subscribeId);
        task.set("runstatus", runStatus);
        return ReportCenterServiceHelper.SUBSCRIBE_TASK_HELPER.saveOne(task).getLong("id");
    }

    private static String runStatus(long taskId) {
        return ReportCenterServiceHelper.SUBSCRIBE_TASK_HELPER.loadSingle(taskId).getString("runstatus");
    }

    @Test
    void unsubscribesOneReportAndLeavesTheOther() {
        long reportA = saveReport("A");
        long reportB = saveReport("B");
        ReportSubscribeConfigBo a1 = subscribe(reportA, 1L, "day", DAILY, "0 0 20 * * ?");
        ReportSubscribeConfigBo a2 = subscribe(reportA, 2L, "day", DAILY, "0 0 20 * * ?");
        ReportSubscribeConfigBo b1 = subscribe(reportB, 1L, "day", DAILY, null);
        long pendingA = addTask(a1.getId(), "0");
        long runningA = addTask(a2.getId(), "5");
        long pendingB = addTask(b1.getId(), "0");

        // Report A's records are removed and its pending task is stopped (3), while the running
        // one keeps 5. A's plan, last plan and job are all released.
        service.deleteSubscribe(reportA);
        assertNull(service.getReportSubscribeConfig(reportA, 1L));
        assertNull(service.getReportSubscribeConfig(reportA, 2L));
        assertEquals("3", runStatus(pendingA));
        assertEquals("5", runStatus(runningA));
        assertFalse(plans.existed(a1.getSchedulePlanId()));
        assertFalse(plans.existed(a1.getSchedulePlanLastId()));
        assertNull(jobs.get(a1.getScheduleJobId()));
        // Report B's record, pending task, plan and job are untouched.
        assertNotNull(service.getReportSubscribeConfig(reportB, 1L));
        assertEquals("0", runStatus(pendingB));
        assertTrue(plans.existed(b1.getSchedulePlanId()));
        assertNotNull(jobs.get(b1.getScheduleJobId()));

        // A second call finds no records of A and still leaves B alone.
        service.deleteSubscribe(reportA);
        assertNotNull(service.getReportSubscribeConfig(reportB, 1L));
    }

    @Test
    void deletesGivenRecordsWithTheirPlansAndJob() {
        long reportId = saveReport("Recruiting");
        ReportSubscribeConfigBo first = subscribe(reportId, 1L, "day", DAILY, null);
        ReportSubscribeConfigBo second = subscribe(reportId, 2L, "day", DAILY, null);
        long task = addTask(first.getId(), "0");
        // The same list names the records to delete and, inside the map, the holders being let go.
        List<Long> ids = new ArrayList<>(List.of(first.getId()));
        // The map has no planLastId because these records have no last cron.
        Map<String, Object> scheMap = Map.of("planId", first.getSchedulePlanId(), "jobId", first.getScheduleJobId(),
            "subscribeIds", ids);

        // Deletes the first record and stops its pending task. The shared plan and job stay
        // because the second record still holds them.
        service.deleteSchedulePlanAndJob(List.of(scheMap), ids);
        assertNull(service.getReportSubscribeConfig(reportId, 1L));
        assertEquals("3", runStatus(task));
        assertTrue(plans.existed(second.getSchedulePlanId()));
        assertNotNull(jobs.get(second.getScheduleJobId()));

        ids = new ArrayList<>(List.of(second.getId()));
        // Now the last holder goes, so the plan and job are deleted.
        service.deleteSchedulePlanAndJob(List.of(Map.of("planId", second.getSchedulePlanId(),
            "jobId", second.getScheduleJobId(), "subscribeIds", ids)), ids);
        assertFalse(plans.existed(second.getSchedulePlanId()));
        assertNull(jobs.get(second.getScheduleJobId()));
    }

    @Test
    void aFailureInsideTheTransactionDeletesNoPlanOrJob() {
        long reportId = saveReport("Payroll");
        ReportSubscribeConfigBo bo = subscribe(reportId, 1L, "day", DAILY, null);
        Map<String, Object> scheMap = Map.of("planId", bo.getSchedulePlanId(), "jobId", bo.getScheduleJobId(),
            "subscribeIds", new ArrayList<>(List.of(bo.getId())));

        // A null id list fails inside the transaction with a message naming subscribeIds. The plan
        // and job are still there afterwards.
        KDBizException failure = assertThrows(KDBizException.class,
            () -> service.deleteSchedulePlanAndJob(List.of(scheMap), null));
        assertTrue(failure.getMessage().contains("subscribeIds"), failure.getMessage());
        assertTrue(plans.existed(bo.getSchedulePlanId()));
        assertNotNull(jobs.get(bo.getScheduleJobId()));
        // The record also has no task after the failure.
        assertEquals(0, new HRBaseServiceHelper("hrptmc_subscribetask").query("id",
            new QFilter[]{new QFilter("subscriberecord", "=", bo.getId())}, "createtime asc").length);
    }
}
