/*
 * Runs SubscribeScheduleTaskService end to end on report rows, permissions and tasks that each
 * test creates, then checks what the tasks hold. Each run calls execute with the report id and the
 * record ids, then waits on the HR thread pool before reading tasks back. The tests check which
 * rows reach the stored index, the filter texts recorded per task, the absence of struct filters
 * for a super user, and that only pending tasks of listed records change. A report with no data
 * fails its tasks.
 */
package kd.hr.hrptc.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.thread.HRThreadExecutorService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.business.servicehelper.ReportCenterServiceHelper;
import kd.hr.hrptc.business.subscribe.ReportSubscribeConfigService;
import kd.hr.hrptc.common.model.subscribe.ReportSubscribeConfigBo;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.repdesign.ReportDataService;
import kd.hr.hrptmc.business.repdesign.RptPermService;

class SubscribeScheduleTaskServiceTest {

    /**
     * Each call of reportWithRows, and the unknown-report test, takes the next id from 901 up,
     * keeping rows and permissions apart.
     */
    private static long nextReport = 900L;

    private final ReportSubscribeConfigService configService = new ReportSubscribeConfigService();

    /** A report with two rows in each of orgs 1, 2 and 3, one of them in dept 9. */
    private static long reportWithRows() {
        long reportId = ++nextReport;
        ReportDataService.putRows(reportId, List.of(row(1, 5), row(1, 9), row(2, 5), row(2, 5), row(3, 5), row(3, 5)));
        return reportId;
    }

    private static Map<String, Object> row(long org, long dept) {
        Map<String, Object> row = new HashMap<>();
        row.put("org", org);
        row.put("dept", dept);
        return row;
    }

    /**
     * Saves a record with only report, user, cycle and cron, plus one task with the given status,
     * and returns the record id.
     */
    private long subscriberWithTask(long reportId, long userId, String runStatus) {
        ReportSubscribeConfigBo bo = new ReportSubscribeConfigBo();
        bo.setReportId(reportId);
        bo.setUserId(userId);
        bo.setCycle("day");
        bo.setCronExpr("0 0 8 * * ?");
        configService.saveReportSubscribeConfig(bo);
        long subscribeId = configService.getReportSubscribeConfig(reportId, userId).getId();
        DynamicObject task = ReportCenterServiceHelper.SUBSCRIBE_TASK_HELPER.generateEmptyDynamicObject();
        task.set("subscriberecord", subscribeId);
        task.set("user", userId);
        task.set("runstatus", runStatus);
        task.set("createtime", new Date());
        ReportCenterServiceHelper.SUBSCRIBE_TASK_HELPER.saveOne(task);
        return subscribeId;
    }

    private static DynamicObject taskOf(long subscribeId) {
        return ReportCenterServiceHelper.SUBSCRIBE_TASK_HELPER.loadDynamicObject(
            new QFilter[]{new QFilter("subscriberecord", "=", subscribeId)});
    }

    /**
     * The run's work goes to the HR thread pool, and awaitAll lets it finish before the test reads
     * the tasks.
     */
    private static void run(long reportId, List<Long> subscribeIds) throws Exception {
        new SubscribeScheduleTaskService().execute(Map.of("reportId", reportId, "subscribeId", subscribeIds));
        HRThreadExecutorService.awaitAll();
    }

    @Test
    void storesTheRowsWithinAllUsersFiltersAndFinishesTheTasks() throws Exception {
        long reportId = reportWithRows();
        RptPermService.putRptPerm(11L, reportId, new QFilter("org", "=", 1L));
        RptPermService.putRptPerm(12L, reportId, new QFilter("org", "=", 2L));
        RptPermService.putQueryFieldPerm(11L, reportId, "dept", new QFilter("dept", "=", 5L));
        RptPermService.putQueryFieldPerm(12L, reportId, "dept", new QFilter("dept", "in", List.of(5L, 6L)));
        AnalyseObjectService.getInstance().putAdminOrgField(reportId, "dept", 77L);
        RptPermService.putStructPerm(12L, reportId, 77L, 3L, new QFilter("dept", "=", 6L));
        long first = subscriberWithTask(reportId, 11L, "0");
        long second = subscriberWithTask(reportId, 12L, "0");
        // User 15 has no filter at all. The count asserted below shows this record does not widen
        // the stored rows.
        long withoutFilter = subscriberWithTask(reportId, 15L, "0");
        // User 13's record is not passed to the run, and user 14's task is already running (5).
        long other = subscriberWithTask(reportId, 13L, "0");
        long running = subscriberWithTask(reportId, 14L, "5");

        run(reportId, List.of(first, second, withoutFilter, running));
        DynamicObject task1 = taskOf(first);
        DynamicObject task2 = taskOf(second);
        assertEquals("1", task1.getString("runstatus"));
        assertEquals(RequestContext.get().getTraceId(), task1.getString("traceid"));
        assertEquals(RequestContext.get().getTraceId(), task2.getString("traceid"));
        // Orgs 1 and 2 give four rows. The dept F7 filters drop the dept 9 row, leaving three.
        assertEquals(3L, task1.getLong("count"));
        assertNotNull(task1.get("endtime"));
        // Both finished tasks point to the same index of the run.
        assertEquals(task1.getString("esindex"), task2.getString("esindex"));
        HRBaseServiceHelper index = new HRBaseServiceHelper(task1.getString("esindex"));
        assertEquals(3, index.queryOriginalCollection("org", new QFilter[0]).size());
        assertTrue(index.queryOriginalCollection("org", new QFilter[]{new QFilter("org", "=", 3L)}).isEmpty());
        // Each task keeps its own user's filters as text: the row filter, a JSON map of F7 filters
        // by field, and struct filters by field keyed by putStructPerm's fourth argument, 3.
        assertEquals("(org = 1)", task1.getString("dataqfilter"));
        assertEquals("(org = 2)", task2.getString("dataqfilter"));
        assertEquals("{\"dept\":\"(dept = 5)\"}", task1.getString("f7qfilter"));
        assertEquals("{\"dept\":\"(dept in [5, 6])\"}", task2.getString("f7qfilter"));
        // User 11 has no struct filter, so dept maps to an empty object.
        assertEquals("{\"dept\":{}}", task1.getString("admorgf7qfilter"));
        assertEquals("{\"dept\":{\"3\":\"(dept = 6)\"}}", task2.getString("admorgf7qfilter"));
        // Tasks of unlisted records keep their status and get no trace id.
        assertEquals("0", taskOf(other).getString("runstatus"));
        assertEquals("5", taskOf(running).getString("runstatus"));
        assertNull(taskOf(other).get("traceid"));
    }

    @Test
    void aSuperUserGetsNoStructFiltersAndAUserWithoutFiltersSeesAllRows() throws Exception {
        long reportId = reportWithRows();
        AnalyseObjectService.getInstance().putAdminOrgField(reportId, "dept", 78L);
        PermissionServiceHelper.addSuperUser(21L);
        RptPermService.putQueryFieldPerm(21L, reportId, "dept", new QFilter("dept", "=", 5L));
        RptPermService.putStructPerm(21L, reportId, 78L, 4L, new QFilter("dept", "=", 6L));
        long superUser = subscriberWithTask(reportId, 21L, "0");
        run(reportId, List.of(superUser));
        // The super user's struct filter is left out, so dept maps to an empty object.
        assertEquals("{\"dept\":{}}", taskOf(superUser).getString("admorgf7qfilter"));
        // Only the dept = 5 filter applies: the six rows minus the dept 9 row give 5.
        assertEquals(5L, taskOf(superUser).getLong("count"));

        long plainUser = subscriberWithTask(reportId, 22L, "0");
        run(reportId, List.of(plainUser));
        DynamicObject task = taskOf(plainUser);
        // A user with no filters stores all six rows, with no row filter, an empty F7 map and no
        // struct map.
        assertEquals(6L, task.getLong("count"));
        assertNull(task.get("dataqfilter"));
        assertEquals("{}", task.getString("f7qfilter"));
        assertNull(task.get("admorgf7qfilter"));
    }

    @Test
    void anUnknownReportFailsTheTasksAndNoPendingTaskChangesNothing() throws Exception {
        // A fresh id with no rows put, so the report has no data.
        long reportId = ++nextReport;
        long pending = subscriberWithTask(reportId, 31L, "0");
        long running = subscriberWithTask(reportId, 32L, "5");

        run(reportId, List.of(pending));
        DynamicObject task = taskOf(pending);
        // The pending task fails (2) with an error text about missing data, and it still gets an
        // end time.
        assertEquals("2", task.getString("runstatus"));
        assertTrue(task.getString("errormsg").contains("has no data"));
        assertNotNull(task.get("endtime"));

        // Only a running task is listed, so nothing is pending; it keeps status 5 and gets no
        // trace id.
        run(reportId, List.of(running));
        assertEquals("5", taskOf(running).getString("runstatus"));
        assertNull(taskOf(running).get("traceid"));
    }
}
