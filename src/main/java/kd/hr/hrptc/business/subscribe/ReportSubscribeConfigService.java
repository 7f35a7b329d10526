/*
 * Manages report subscription records and the scheduler plans and jobs that drive them. A
 * subscription is keyed by report, cycle, cron and last cron, and records sharing that key share
 * one job, one main plan and an optional "last" plan. Callers create the job first with
 * createScheduleJob, because createSchedulePlan binds each plan to that job's id; the plan ids are
 * then written back through saveReportSubscribeConfig. Deletion checks references first: a plan or
 * job is removed only when no subscription record other than the ones being dropped still points
 * at it.
 */
package kd.hr.hrptc.business.subscribe;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.formplugin.CronStruct;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.schedule.server.ScheduleService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;
import kd.hr.hrptc.common.constant.subscribe.ReportSubscribeConstants;
import kd.hr.hrptc.common.model.subscribe.ReportSubscribeConfigBo;

/**
 * Is stateful only through the lazily created random source, so each instance keeps its own
 * generator; every query goes through one helper bound to the subscription record entity.
 */
public class ReportSubscribeConfigService implements ReportSubscribeConstants {

    private static final Log LOGGER = LogFactory.getLog(ReportSubscribeConfigService.class);

    /**
     * Is used by every lookup, save and reference check in this class; deleteSubscribe and
     * deleteSchedulePlanAndJob instead build their own helper for the same entity inside their
     * transaction.
     */
    private final HRBaseServiceHelper configHelper = new HRBaseServiceHelper("hrptmc_subscriberecord");
    /**
     * Is created on first use by getRandomInt and then reused for every job and plan name suffix
     * made by this instance.
     */
    private Random random = null;

    /**
     * get report id by record id(id of hrptmc_subscriberecord).
     */
    public Long getSubscribeReportId(long subscribeRecordId) {
        // Reads only the report reference of the record and returns null when no record has that
        // id.
        DynamicObject dy = configHelper.queryOriginalOne("report.id", subscribeRecordId);
        if (dy != null) {
            return dy.getLong("report.id");
        } else {
            return null;
        }
    }

    public DynamicObject getSubscribeReportDy(long subscribeRecordId) {
        return configHelper.queryOriginalOne("report.id, report.name, report.number, reportgroup.id", subscribeRecordId);
    }

    /**
     * create a new subscribe config or update an existing one.
     */
    public void saveReportSubscribeConfig(ReportSubscribeConfigBo reportSubscribeConfigBo) {
        DynamicObject reportSubscribeConfigDy = null;
        // An id that is set but has no stored row does not reuse that id: the code falls through
        // to a new empty object below.
        if (reportSubscribeConfigBo.getId() != null &&
            configHelper.isExists(reportSubscribeConfigBo.getId())) {
            reportSubscribeConfigDy = configHelper.loadSingle(reportSubscribeConfigBo.getId());
        }
        if (reportSubscribeConfigDy == null) {
            reportSubscribeConfigDy = configHelper.generateEmptyDynamicObject();
        }
        // Every field is overwritten from the business object, so a null in the object clears the
        // stored value rather than keeping the old one.
        reportSubscribeConfigDy.set("report", reportSubscribeConfigBo.getReportId());
        reportSubscribeConfigDy.set("reportgroup", reportSubscribeConfigBo.getReportGroupId());
        reportSubscribeConfigDy.set("user", reportSubscribeConfigBo.getUserId());
        reportSubscribeConfigDy.set("cycle", reportSubscribeConfigBo.getCycle());
        reportSubscribeConfigDy.set("cron", reportSubscribeConfigBo.getCronExpr());
        reportSubscribeConfigDy.set("cronlast", reportSubscribeConfigBo.getLastCronExpr());
        reportSubscribeConfigDy.set("scheplan", reportSubscribeConfigBo.getSchedulePlanId());
        reportSubscribeConfigDy.set("scheplanlast", reportSubscribeConfigBo.getSchedulePlanLastId());
        reportSubscribeConfigDy.set("schejob", reportSubscribeConfigBo.getScheduleJobId());
        reportSubscribeConfigDy.set("runstatus", reportSubscribeConfigBo.getRunStatus());
        configHelper.saveOne(reportSubscribeConfigDy);
    }

    /**
     * get config table records by unique key.
     */
    public List<ReportSubscribeConfigBo> getReportSubscribeConfigs(long reportId, String cycle, String cron, String cronLast) {
        // Rows whose last cron is empty are matched as a single space. The other key lookups
        // (getPlanIdsByReportIdAndCycle, getScheduleJobByReportAndCycle) use the same
        // substitution, so all three find the same rows for one key.
        if (HRStringUtils.isEmpty(cronLast)) {
            // if cronLast is empty, set a blank
            cronLast = " ";
        }
        // Can return several rows, one per subscribing user, because the four-field key identifies
        // a shared schedule rather than a single subscription.
        DynamicObject[] configDys = configHelper.loadDynamicObjectArray(new QFilter[]{
            new QFilter("report", "=", reportId),
            new QFilter("cycle", "=", cycle),
            new QFilter("cron", "=", cron),
            new QFilter("cronlast", "=", cronLast)});
        List<ReportSubscribeConfigBo> subscribeConfigBos = Lists.newArrayListWithExpectedSize(configDys.length);
        for (DynamicObject configDy : configDys) {
            ReportSubscribeConfigBo subscribeConfigBo = buildSubscribeConfigBo(configDy);
            subscribeConfigBos.add(subscribeConfigBo);
        }
        return subscribeConfigBos;
    }

    /**
     * get config table record by user.
     */
    public ReportSubscribeConfigBo getReportSubscribeConfig(long reportId, long userId) {
        // Expects at most one record per report and user; when none is found the method returns
        // null.
        DynamicObject configDy = configHelper.loadDynamicObject(new QFilter[]{new QFilter("report", "=", reportId),
            new QFilter("user", "=", userId)});
        if (configDy == null) {
            return null;
        }
        return buildSubscribeConfigBo(configDy);
    }

    /**
     * build ReportSubscribeConfigBo by config DynamicObject.
     */
    private ReportSubscribeConfigBo buildSubscribeConfigBo(DynamicObject configDy) {
        ReportSubscribeConfigBo reportSubscribeConfigBo = new ReportSubscribeConfigBo();
        reportSubscribeConfigBo.setId(configDy.getLong("id"));
        reportSubscribeConfigBo.setReportId(configDy.getDynamicObject("report").getLong("id"));
        DynamicObject groupDy = configDy.getDynamicObject("reportgroup");
        if (groupDy != null) {
            reportSubscribeConfigBo.setReportGroupId(groupDy.getLong("id"));
        }
        reportSubscribeConfigBo.setUserId(configDy.getDynamicObject("user").getLong("id"));
        reportSubscribeConfigBo.setCycle(configDy.getString("cycle"));
        reportSubscribeConfigBo.setCronExpr(configDy.getString("cron"));
        reportSubscribeConfigBo.setLastCronExpr(configDy.getString("cronlast"));
        DynamicObject planDy = configDy.getDynamicObject("scheplan");
        if (planDy != null) {
            // Plan and job ids are read as strings because the scheduler identifies plans and jobs
            // by string id, while report, group and user ids stay long.
            reportSubscribeConfigBo.setSchedulePlanId(planDy.getString("id"));
        }
        DynamicObject planLastDy = configDy.getDynamicObject("scheplanlast");
        if (planLastDy != null) {
            reportSubscribeConfigBo.setSchedulePlanLastId(planLastDy.getString("id"));
        }
        DynamicObject jobDy = configDy.getDynamicObject("schejob");
        if (jobDy != null) {
            reportSubscribeConfigBo.setScheduleJobId(jobDy.getString("id"));
        }
        reportSubscribeConfigBo.setRunStatus(configDy.getString("runstatus"));
        return reportSubscribeConfigBo;
    }

    /**
     * create a new plan if necessary.
     */
    public void createSchedulePlan(ReportSubscribeConfigBo subscribeConfig, JobInfo jobInfo, long userId,
                                   String reportNumber, String reportName) {
        // Returns a two-element list (main plan id, last plan id), where the second may be null,
        // or returns null when no record has this key.
        List<String> planIds = getPlanIdsByReportIdAndCycle(subscribeConfig.getReportId(),
            subscribeConfig.getCycle(), subscribeConfig.getCronExpr(), subscribeConfig.getLastCronExpr());
        List<Long> subscribeIds = Lists.newArrayListWithExpectedSize(1);
        subscribeIds.add(subscribeConfig.getId());
        if (planIds != null) {
            // Before switching to the shared plan, the plan this record held is dropped unless
            // some other record still uses it. If the matching record is this record itself, the
            // ids are equal and nothing is deleted.
            if (!HRStringUtils.equals(planIds.get(0), subscribeConfig.getSchedulePlanId())) {
                deleteSchedulePlanForSubscribe(subscribeConfig.getSchedulePlanId(), subscribeIds);
            }
            if (!HRStringUtils.equals(planIds.get(1), subscribeConfig.getSchedulePlanLastId())) {
                deleteSchedulePlanLastForSubscribe(subscribeConfig.getSchedulePlanLastId(), subscribeIds);
            }
            subscribeConfig.setSchedulePlanId(planIds.get(0));
            subscribeConfig.setSchedulePlanLastId(planIds.get(1));
        } else {
            // if the existed plan is referenced by other subscribe, ignore it
            boolean schedulePlanRefByOtherSubscribe = isSchedulePlanRefByOtherSubscribe(subscribeConfig.getSchedulePlanId(), subscribeConfig.getId());
            if (HRStringUtils.isNotEmpty(subscribeConfig.getSchedulePlanId()) && schedulePlanRefByOtherSubscribe) {
                // Clearing the ids makes savePlanInfo create fresh plans, so changing this
                // record's cron cannot change a plan that other subscribers still run on.
                subscribeConfig.setSchedulePlanId(null);
                subscribeConfig.setSchedulePlanLastId(null);
            }
            // Passing the current plan id means savePlanInfo updates that plan in place when it
            // still exists in the scheduler, and creates a new one otherwise.
            PlanInfo planInfo = generateSchedulePlanInfo(subscribeConfig.getSchedulePlanId(),
                jobInfo, subscribeConfig.getCycle(), userId, reportNumber, reportName, false);
            CronStruct cronParser = CronStruct.parse(subscribeConfig.getCronExpr());
            setSchedulePlanCron(planInfo, cronParser);
            String planInfoId = savePlanInfo(planInfo);
            subscribeConfig.setSchedulePlanId(planInfoId);
            // The last plan exists only when a last cron is set, and it gets its own plan with an
            // "L_" prefix on its name and number.
            if (HRStringUtils.isNotEmpty(subscribeConfig.getLastCronExpr())) {
                PlanInfo planInfoLast = generateSchedulePlanInfo(subscribeConfig.getSchedulePlanLastId(),
                    jobInfo, subscribeConfig.getCycle(), userId, reportNumber, reportName, true);
                CronStruct cronLastParser = CronStruct.parse(subscribeConfig.getLastCronExpr());
                setSchedulePlanCron(planInfoLast, cronLastParser);
                String planInfoLastId = savePlanInfo(planInfoLast);
                subscribeConfig.setSchedulePlanLastId(planInfoLastId);
            } else if (HRStringUtils.isNotEmpty(subscribeConfig.getSchedulePlanLastId())) {
                // if last Cron is empty, delete plan last
                deleteSchedulePlanLastForSubscribe(subscribeConfig.getSchedulePlanLastId(), subscribeIds);
                subscribeConfig.setSchedulePlanLastId(null);
            }
        }
    }

    /**
     * get plan id and plan last id from config table by unique key.
     */
    private List<String> getPlanIdsByReportIdAndCycle(long reportId, String cycle, String cron, String cronLast) {
        // Uses null, not an empty list, to mean "no record with this key", which
        // createSchedulePlan tests directly.
        List<String> planIdList = Lists.newArrayListWithExpectedSize(2);
        if (HRStringUtils.isEmpty(cronLast)) {
            cronLast = " ";
        }
        // Takes the first matching row; any record with this key is assumed to hold the same
        // shared plan ids.
        DynamicObject subscribeDy = configHelper.queryOriginalOne("scheplan.id, scheplanlast.id", new QFilter[]{
            new QFilter("report", "=", reportId),
            new QFilter("cycle", "=", cycle),
            new QFilter("cron", "=", cron),
            new QFilter("cronlast", "=", cronLast)});
        if (subscribeDy != null) {
            planIdList.add(subscribeDy.getString("scheplan.id"));
            planIdList.add(subscribeDy.getString("scheplanlast.id"));
            return planIdList;
        }
        return null;
    }

    /**
     * Deletes the plan only when every record referencing it is in subscribeIds. For example, if
     * records 1 and 2 reference the plan and subscribeIds is [1], refIds is left as {2} and the
     * plan is kept.
     */
    private void deleteSchedulePlanForSubscribe(String planId, List<Long> subscribeIds) {
        if (HRStringUtils.isEmpty(planId)) {
            return;
        }
        DynamicObjectCollection subscribeDys = configHelper.queryOriginalCollection("id",
            new QFilter[]{new QFilter("scheplan", "=", planId)});
        Set<Long> refIds = subscribeDys.stream()
            .map(subscribeDy -> subscribeDy.getLong("id"))
            .collect(Collectors.toSet());
        // Removes the records being released so that only references from other subscriptions stay
        // in the set.
        refIds.removeIf(subscribeIds::contains);
        if (refIds.isEmpty()) {
            deleteSchedulePlan(planId);
        }
    }

    /**
     * Mirrors deleteSchedulePlanForSubscribe but counts references through the last-plan field.
     */
    private void deleteSchedulePlanLastForSubscribe(String planLastId, List<Long> subscribeIds) {
        if (HRStringUtils.isEmpty(planLastId)) {
            return;
        }
        DynamicObjectCollection subscribeDys = configHelper.queryOriginalCollection("id",
            new QFilter[]{new QFilter("scheplanlast", "=", planLastId)});
        Set<Long> refIds = subscribeDys.stream()
            .map(subscribeDy -> subscribeDy.getLong("id"))
            .collect(Collectors.toSet());
        refIds.removeIf(subscribeIds::contains);
        if (refIds.isEmpty()) {
            deleteSchedulePlan(planLastId);
        }
    }

    /**
     * delete subscribe, stop schedule task, delete schedule job & schedule plan.
     */
    public void deleteSubscribe(Long reportId) {
        DynamicObjectCollection subscribeConfigDys = configHelper.queryOriginalCollection(
            "id, scheplan.id, scheplanlast.id, schejob.id",
            new QFilter[]{new QFilter("report", "=", reportId)});
        if (subscribeConfigDys.isEmpty()) {
            return;
        }
        List<Long> subscribeConfigIds = subscribeConfigDys.stream()
            .map(dy -> dy.getLong("id"))
            .collect(Collectors.toList());
        // The transaction name and database route are the same ones used by
        // deleteSchedulePlanAndJob.
        try (DTXHandle txHandle = DTX.requiresNew("hrptc_del_reportsubscribeconfig", new DBRoute("hmp"))) {
            try {
                // delete records first
                new HRBaseServiceHelper("hrptmc_subscriberecord").delete(subscribeConfigIds.toArray());
                // Every map carries the full list of deleted ids, so a plan or job shared by
                // several of this report's subscriptions is treated as unreferenced by all of them
                // at once.
                List<Long> subscribeIds = subscribeConfigDys.stream()
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
                List<Map> scheMaps = Lists.newArrayListWithExpectedSize(subscribeConfigDys.size());
                for (DynamicObject subscribeConfigDy : subscribeConfigDys) {
                    // The keys planId, planLastId, jobId and subscribeIds are the names the
                    // registered deletion service reads. The four-argument deleteSchedulePlan
                    // takes the same values.
                    Map<String, Object> scheMap = Maps.newHashMapWithExpectedSize(3);
                    String planId = subscribeConfigDy.getString("scheplan.id");
                    String planLastId = subscribeConfigDy.getString("scheplanlast.id");
                    String jobId = subscribeConfigDy.getString("schejob.id");
                    scheMap.put("planId", planId);
                    scheMap.put("planLastId", planLastId);
                    scheMap.put("jobId", jobId);
                    scheMap.put("subscribeIds", subscribeIds);
                    scheMaps.add(scheMap);
                }
                for (Long subscribeConfigId : subscribeConfigIds) {
                    // stop status of schedule task
                    ScheduleTaskServiceHelper.stop(subscribeConfigId, false);
                }
                // register the deletion of schedule plans and job in the transaction
                CommonParam commonParam = new CommonParam();
                commonParam.put("scheMaps", scheMaps);
                // Registers the plan and job deletion as a step of this transaction on the named
                // service, rather than deleting them directly here.
                txHandle.register("hrmp", "hrptmc",
                    "HRPTCScheDelECSService",
                    commonParam);
            } catch (Exception exception) {
                // Marks the whole transaction for rollback before rethrowing. Any failure while
                // deleting, stopping tasks or registering then surfaces as a KDBizException whose
                // localized message includes the original exception message.
                txHandle.markRollback();
                LOGGER.error("delete scheduleJob and schedulePlan error: ", exception);
                throw new KDBizException(String.format(ResManager.loadKDString("取消订阅配置失败，失败原因：%s", "ReportSubscribeConfigService_0",
                    "hrmp-hrptc-business", new Object[0]), exception.getMessage()));
            }
        }
    }

    /**
     * Does the same work as deleteSubscribe for an explicit set of record ids and ready-built
     * maps; scheMaps must use the same keys that deleteSubscribe puts into each map.
     */
    public void deleteSchedulePlanAndJob(List<Map> scheMaps, List<Long> subscribeIds) {
        try (DTXHandle txHandle = DTX.requiresNew("hrptc_del_reportsubscribeconfig", new DBRoute("hmp"))) {
            try {
                // delete records first
                new HRBaseServiceHelper("hrptmc_subscriberecord").delete(subscribeIds.toArray());
                for (Long subscribeConfigId : subscribeIds) {
                    // stop status of schedule task
                    ScheduleTaskServiceHelper.stop(subscribeConfigId, false);
                }
                // register the deletion of schedule plans and job in the transaction
                CommonParam commonParam = new CommonParam();
                commonParam.put("scheMaps", scheMaps);
                txHandle.register("hrmp", "hrptmc",
                    "HRPTCScheDelECSService",
                    commonParam);
            } catch (Exception exception) {
                txHandle.markRollback();
                LOGGER.error("delete scheduleJob and schedulePlan error: ", exception);
                throw new KDBizException(String.format(ResManager.loadKDString("取消订阅配置失败，失败原因：%s", "ReportSubscribeConfigService_0",
                    "hrmp-hrptc-business", new Object[0]), exception.getMessage()));
            }
        }
    }

    /**
     * delete schedule plan and plan last and schedule Job.
     */
    public void deleteSchedulePlan(String planId, String planLastId, String jobId, List<Long> subscribeIds) {
        if (HRStringUtils.isNotEmpty(planId)) {
            deleteSchedulePlanForSubscribe(planId, subscribeIds);
        }
        if (HRStringUtils.isNotEmpty(planLastId)) {
            deleteSchedulePlanLastForSubscribe(planLastId, subscribeIds);
        }
        if (HRStringUtils.isNotEmpty(jobId)) {
            deleteScheduleJobForSubscribe(jobId, subscribeIds);
        }
    }

    /**
     * delete a schedule plan from db.
     */
    public void deleteSchedulePlan(String planId) {
        ScheduleDao scheduleDao = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
        scheduleDao.delete(planId);
    }

    /**
     * delete a schedule job from db.
     */
    public void deleteScheduleJob(String jobId) {
        JobDao jobDao = ScheduleService.getInstance().getObjectFactory().getJobDao();
        jobDao.delete(jobId);
    }

    /**
     * create a new schedule job.
     */
    public JobInfo createScheduleJob(long reportId, ReportSubscribeConfigBo subscribeConfig,
                                     String reportNumber, String reportName) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("hrptmc");
        jobInfo.setJobType(JobType.BIZ);
        // Adds a ten-digit random suffix so that jobs for the same report get distinct names and
        // numbers.
        String suffix = getRandomInt(10);
        jobInfo.setName("hrptmc_" + reportName + "_" + suffix);
        // Caps the name at 50 characters. A 40-character report name gives 7 + 40 + 1 + 10 = 58
        // characters, so the cut keeps only the first two digits of the suffix.
        if (jobInfo.getName().length() > 50) {
            jobInfo.setName(jobInfo.getName().substring(0, 50));
        }
        jobInfo.setNumber("hrptmc_" + reportNumber + "_" + suffix);
        if (jobInfo.getNumber().length() > 50) {
            jobInfo.setNumber(jobInfo.getNumber().substring(0, 50));
        }
        // The id is generated here, not by the scheduler, so it is known before createJob runs.
        String id = ID.genStringId();
        jobInfo.setId(id);
        jobInfo.setTaskDefineId("4917Y29EFG8/");
        // Must run before createJob so the job is stored with its report and cron parameters.
        setScheduleJobParams(jobInfo, reportId, subscribeConfig);
        JobDispatcherProxy jobDispatcherProxy = new JobDispatcherProxy();
        jobDispatcherProxy.createJob(jobInfo);
        return jobInfo;
    }

    /**
     * create params of schedule job.
     */
    public void setScheduleJobParams(JobInfo jobInfo, long reportId, ReportSubscribeConfigBo subscribeConfig) {
        // The report id is stored as a string; the last cron is stored as it is, so it can be null
        // or empty.
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(1);
        params.put("reportId", String.valueOf(reportId));
        params.put("cycle", subscribeConfig.getCycle());
        params.put("cron", subscribeConfig.getCronExpr());
        params.put("cronLast", subscribeConfig.getLastCronExpr());
        jobInfo.setParams(params);
    }

    /**
     * get schedule job id with unique key.
     */
    public String getScheduleJobByReportAndCycle(long reportId, String cycle, String cron, String cronLast) {
        if (HRStringUtils.isEmpty(cronLast)) {
            // if cronLast is empty, set a blank
            cronLast = " ";
        }
        DynamicObject subscribeDy = configHelper.queryOriginalOne("schejob.id", new QFilter[]{
            new QFilter("report", "=", reportId),
            new QFilter("cycle", "=", cycle),
            new QFilter("cron", "=", cron),
            new QFilter("cronlast", "=", cronLast)});
        if (subscribeDy != null) {
            return subscribeDy.getString("schejob.id");
        }
        return null;
    }

    /**
     * delete schedule job for subscribe, if after deletion it is also referenced by other subscribes, leave it.
     */
    public void deleteScheduleJobForSubscribe(String jobId, List<Long> subscribeIds) {
        if (subscribeIds == null) {
            return;
        }
        subscribeIds.removeIf(Objects::isNull);
        // When there are no ids to release, the method returns without deleting, even if the job
        // has no references at all.
        if (subscribeIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection subscribeDys = configHelper.queryOriginalCollection("id",
            new QFilter[]{new QFilter("schejob", "=", jobId)});
        Set<Long> refIds = subscribeDys.stream()
            .map(subscribeDy -> subscribeDy.getLong("id"))
            .collect(Collectors.toSet());
        refIds.removeIf(subscribeIds::contains);
        if (refIds.isEmpty()) {
            deleteScheduleJob(jobId);
        }
    }

    /**
     * Returns true only when a record other than currentSubscribeId references the plan. A blank
     * plan id, or an unsaved record whose id is null or 0, returns false without running a query.
     */
    public boolean isSchedulePlanRefByOtherSubscribe(String planId, Long currentSubscribeId) {
        if (HRStringUtils.isEmpty(planId) || currentSubscribeId == null || currentSubscribeId == 0) {
            // no need to check
            return false;
        }
        DynamicObjectCollection subscribeDys = configHelper.queryOriginalCollection("id",
            new QFilter[]{new QFilter("scheplan", "=", planId)});
        Set<Long> refIds = subscribeDys.stream()
            .map(subscribeDy -> subscribeDy.getLong("id"))
            .collect(Collectors.toSet());
        // currentSubscribeId::equals compares Long objects by value, so the current record is
        // removed from the set even when the boxed instances differ.
        refIds.removeIf(currentSubscribeId::equals);
        return !refIds.isEmpty();
    }

    /**
     * Uses the same rule as isSchedulePlanRefByOtherSubscribe, applied to the job reference.
     */
    public boolean isScheduleJobRefByOtherSubscribe(String jobId, Long currentSubscribeId) {
        if (HRStringUtils.isEmpty(jobId) || currentSubscribeId == null || currentSubscribeId == 0) {
            // no need to check
            return false;
        }
        DynamicObjectCollection subscribeDys = configHelper.queryOriginalCollection("id",
            new QFilter[]{new QFilter("schejob", "=", jobId)});
        Set<Long> refIds = subscribeDys.stream()
            .map(subscribeDy -> subscribeDy.getLong("id"))
            .collect(Collectors.toSet());
        refIds.removeIf(currentSubscribeId::equals);
        return !refIds.isEmpty();
    }

    /**
     * get report name by id
     */
    public OrmLocaleValue getReportName(long reportId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject reportDy = helper.queryOne("name", new QFilter[]{new QFilter("id", "=", reportId)});
        return (OrmLocaleValue) reportDy.getLocaleString("name");
    }

    /**
     * save the plan info
     */
    private String savePlanInfo(PlanInfo planInfo) {
        JobDispatcherProxy jobDispatcherProxy = new JobDispatcherProxy();
        ScheduleDao scheduleDao = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
        // Updates only when an id is set and the scheduler still holds that plan; otherwise it
        // creates a new one. Either way the plan id returned by the proxy is what the caller
        // stores.
        if (HRStringUtils.isNotEmpty(planInfo.getId()) && scheduleDao.existed(planInfo.getId())) {
            return jobDispatcherProxy.updatePlan(planInfo);
        } else {
            return jobDispatcherProxy.createPlan(planInfo);
        }
    }

    /**
     * set cron expression of schedule plan
     */
    private void setSchedulePlanCron(PlanInfo planInfo, CronStruct cronParser) {
        planInfo.setCronExpression(cronParser.toString());
        // A "?" in the day-of-month or day-of-week field means no value, and is stored as null.
        // For example, a cron parsed with day-of-month "?" and day-of-week "MON" sets daysExp to
        // null and weekdaysExp to "MON".
        planInfo.setDaysExp(HRStringUtils.equals(cronParser.getDayOfMonth(), "?") ? null : cronParser.getDayOfMonth());
        planInfo.setMonthsExp(cronParser.getMonth());
        planInfo.setWeekdaysExp(HRStringUtils.equals(cronParser.getDayOfWeek(), "?") ? null : cronParser.getDayOfWeek());
    }

    /**
     * generate the plan info
     */
    private PlanInfo generateSchedulePlanInfo(String planId, JobInfo jobInfo, String cycle,
                                              long userId, String reportNumber, String reportName, boolean isLast) {
        PlanInfo planInfo = new PlanInfo();
        planInfo.setId(planId);
        planInfo.setJobId(jobInfo.getId());
        // A fresh suffix is drawn for each plan, so the main plan and the last plan of one
        // subscription get different suffixes.
        String suffix = getRandomInt(10);
        String name = "hrptmc_" + reportName + "_" + suffix;
        if (isLast) {
            name = "L_" + name;
        }
        planInfo.setName(name);
        // The "L_" prefix also counts toward the 50-character cap. With a 40-character report
        // name, 2 + 7 + 40 + 1 = 50, so the last plan's name keeps none of the suffix.
        if (planInfo.getName().length() > 50) {
            planInfo.setName(planInfo.getName().substring(0, 50));
        }
        String number = "hrptmc_" + reportNumber + "_" + suffix;
        if (isLast) {
            number = "L_" + number;
        }
        planInfo.setNumber(number);
        if (planInfo.getNumber().length() > 50) {
            planInfo.setNumber(planInfo.getNumber().substring(0, 50));
        }
        // The plan starts at the time of the call; the end calendar keeps the current time of day
        // and changes only its year, month and day.
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(2099, 11, 31);
        planInfo.setStartTime(startCalendar);
        planInfo.setEndTime(endCalendar);
        planInfo.setRepeatMode(getRepeatMode(cycle));
        return planInfo;
    }

    /**
     * get the plan repeat mode
     */
    private RepeatModeEnum getRepeatMode(String cycle) {
        RepeatModeEnum repeatMode = RepeatModeEnum.NONE;
        // Switching on a null cycle throws a NullPointerException, and an unknown cycle gives
        // NONE. The firing times come from the cron set by setSchedulePlanCron, not from this
        // mode.
        switch (cycle) {
            case "day":
                repeatMode = RepeatModeEnum.ByDays;
                break;
            case "week":
                repeatMode = RepeatModeEnum.ByWeeks;
                break;
            case "month":
                repeatMode = RepeatModeEnum.ByMonths;
                break;
            case "quarter":
                // use repeat mode of "by year" instead
                repeatMode = RepeatModeEnum.ByYears;
                break;
            case "year":
                repeatMode = RepeatModeEnum.ByYears;
                break;
            default:
        }
        return repeatMode;
    }

    /**
     * get a random number in {@link String} format.
     *
     * @param len length of number string
     * @return Random Number
     */
    private String getRandomInt(int len) {
        if (random == null) {
            try {
                random = SecureRandom.getInstanceStrong();
            } catch (NoSuchAlgorithmException e) {
                // A failure to get the strong generator becomes a KDBizException, so no name is
                // built with a weaker source.
                throw new KDBizException(e, new ErrorCode("100", "SecureRandom error."), "SecureRandom error.");
            }
        }
        StringBuilder rs = new StringBuilder();
        for (int i = 0; i < len; i++) {
            rs.append(random.nextInt(10));
        }
        return rs.toString();
    }
}
