/*
 * Runs report subscription tasks on a worker thread. It loads the pending tasks for the given
 * subscription ids, marks them running and looks up each task user's row and F7 field permissions
 * for the report. It stores those filters on each task, saves the tasks, then hands them, with the
 * filters combined across users, to SubscribeDataStoreService. The permission methods fill the
 * per-user maps in place and setQFilter reads them afterwards, so that order must hold. Any
 * exception marks every loaded task as failed.
 */
package kd.hr.hrptc.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.thread.HRThreadExecutorService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hrptc.business.datastore.SubscribeDataStoreService;
import kd.hr.hrptc.business.servicehelper.ReportCenterServiceHelper;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;
import kd.hr.hrptc.common.constant.subscribe.ReportSubscribeConstants;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.repdesign.RptPermService;
import kd.hr.hrptmc.common.model.thread.RptThreadTaskType;
import kd.hr.hrptmc.common.model.thread.RptThreadTaskTypeEnum;

/**
 * @package: kd.hr.hrptc.business.task
 */
public class SubscribeScheduleTaskService implements ReportSubscribeConstants {

	private static final Log LOGGER = LogFactory.getLog(SubscribeScheduleTaskService.class);

	/**
	 * The map must hold "reportId" as a Long and "subscribeId" as a List of Long. A cast failure
	 * is caught inside the worker, but tasks is still null then, so nothing is written back.
	 */
	public void execute(Map<String, Object> map) {
		RptThreadTaskType taskType = new RptThreadTaskType(RptThreadTaskTypeEnum.REPORT_SUBSCRIBE);
		// The current RequestContext and OperationContext are passed to the executor, so the trace
		// id read inside the worker comes from them.
		HRThreadExecutorService.execute(() -> {
			DynamicObject[] tasks = null;
			try {
				Long reportId = (Long) map.get("reportId");
				List<Long> subscribeIdList = (List<Long>) map.get("subscribeId");
				tasks = getTasks(subscribeIdList);
				if (tasks.length != 0) {
					// 更新状态为运行中
					String traceId = RequestContext.get().getTraceId();
					for (DynamicObject task : tasks) {
						task.set("runstatus", "5");
						task.set("traceid", traceId);
					}

					// Keys are user ids with null placeholders. Tasks sharing a user collapse to
					// one entry, so permissions are fetched once per user, not once per task.
					Map<Long, QFilter> userFilterMap = Maps.newHashMapWithExpectedSize(tasks.length);
					Map<Long, Map<String, QFilter>> userF7FilterMap = Maps.newHashMapWithExpectedSize(tasks.length);

					for (DynamicObject task : tasks) {
						userFilterMap.put(task.getLong("user.id"), null);
						userF7FilterMap.put(task.getLong("user.id"), null);
					}

					// 获取用户的数据权限
					QFilter permissionQFilter = getPermissionQFilter(userFilterMap, reportId);
					// 获取用户的F7字段权限
					Map<String, QFilter> f7PermissionQFilter = getF7PermissionQFilter(userF7FilterMap, reportId);
					// 把权限缓存到任务的参数中
					setQFilter(reportId, tasks, userFilterMap, userF7FilterMap);
					// Saving before the data-store run keeps the running status, trace id and
					// filters even if that run fails.
					ReportCenterServiceHelper.saveTasks(tasks);

					SubscribeDataStoreService subscribeDataStoreService = new SubscribeDataStoreService(reportId, tasks,
							permissionQFilter, f7PermissionQFilter);
					subscribeDataStoreService.execute();
				}
			} catch (Exception ex) {
				LOGGER.error("SubscribeScheduleTaskService_execute_error:", ex);
				// tasks is null when the failure happens before or inside getTasks, so there is
				// nothing to mark.
				if (tasks != null) {
					writeErrorLog(tasks, ex);
				}
			}
		}, taskType, RequestContext.get(), OperationContext.get());
	}

	/**
	 * A user whose data filter came back null leaves dataqfilter as loaded; the same holds for
	 * f7qfilter when the user's map is null.
	 */
	private void setQFilter(long reportId, DynamicObject[] tasks, Map<Long, QFilter> userFilterMap, Map<Long, Map<String, QFilter>> userF7FilterMap) {
		for (DynamicObject task : tasks) {
			long userId = task.getLong("user.id");
			QFilter qFilter = userFilterMap.get(userId);
			Map<String, QFilter> stringQFilterMap = userF7FilterMap.get(userId);
			if (qFilter != null) {
				task.set("dataqfilter", qFilter.toSerializedString());
			}
			if (stringQFilterMap != null) {
				Map<String, String> serialMap = Maps.newHashMapWithExpectedSize(stringQFilterMap.size());
				for (Map.Entry<String, QFilter> entry : stringQFilterMap.entrySet()) {
					QFilter value = entry.getValue();
					// Null filters are dropped, so the JSON holds only fields that carry a filter.
					// An empty map is still written as an empty JSON object.
					if (value != null) {
						serialMap.put(entry.getKey(), value.toSerializedString());
					}

				}
				task.set("f7qfilter", SerializationUtils.toJsonString(serialMap));
			}
			// Called even when the F7 map is null; setAdminOrgF7QFilter then returns at once.
			setAdminOrgF7QFilter(reportId, userId, stringQFilterMap, task);
		}
	}

	/**
	 * Only aliases that queryAdminOrgFieldIdByFieldAlias resolves get filters. The stored JSON
	 * maps alias to structure id to serialized filter.
	 */
	private void setAdminOrgF7QFilter(long reportId, long userId, Map<String, QFilter> f7QFilterMap    , DynamicObject task) {
		if (f7QFilterMap == null) {
			return;
		}
		List<String> fieldAliasList = new ArrayList<>(f7QFilterMap.keySet());
		Map<String,Long> fieldIdMap = AnalyseObjectService.getInstance().queryAdminOrgFieldIdByFieldAlias(reportId, fieldAliasList);
		if(fieldIdMap.isEmpty()){
			return;
		}
		boolean isSuperUser = PermissionServiceHelper.isSuperUser(userId);
		Map<String, Map<Long, String>> adminOrgF7QFilterMap = Maps.newHashMapWithExpectedSize(16);
		fieldIdMap.forEach( (fieldAlias,fieldId) ->{
			LOGGER.info("getReportCenterF7PermQFilters getAdminOrgStruct userId = {},reportId = {},fieldId = {}", userId, reportId, fieldId);
			List<Long> structIds;
			// Superusers get no structure ids, so each of their aliases maps to an empty map. The
			// outer map is still non-empty and is written.
			if (!isSuperUser) {
				structIds = Lists.newArrayList(RptPermService.getStructIds(userId, reportId, fieldId));
			} else {
				structIds = Lists.newArrayListWithExpectedSize(0);
			}
			Map<Long,String> structQFilter = Maps.newHashMapWithExpectedSize(structIds.size());
			for (Long structId : structIds) {
				if (!isSuperUser) {
					QFilter qFilter = RptPermService.getQueryFieldPerm(userId, reportId, fieldId, structId);
					LOGGER.info("getReportCenterF7PermQFilters getQueryFieldPerm qFilter={}",qFilter);
					if(qFilter != null){
						structQFilter.put(structId,qFilter.toSerializedString());
					}
				}
			}
			adminOrgF7QFilterMap.put(fieldAlias,structQFilter);
		});

		LOGGER.info("ReportShareConfigService getReportCenterF7PermQFilters adminorg: {}", adminOrgF7QFilterMap);

		if(!adminOrgF7QFilterMap.isEmpty()){
			task.set("admorgf7qfilter", SerializationUtils.toJsonString(adminOrgF7QFilterMap));
		}
	}

	/**
	 * Each user's filter is put back under its existing key, which replaces a value without
	 * changing the map's structure, so the iteration stays valid. The return value joins the
	 * users' filters with or, starting from a copy of the first filter found.
	 */
	private QFilter getPermissionQFilter(Map<Long, QFilter> userFilterMap, Long reportId) {
		QFilter qFilter = null;
		for (Map.Entry<Long, QFilter> entry : userFilterMap.entrySet()) {
			QFilter rptPerm = RptPermService.getRptPerm(entry.getKey(), reportId);
			if (qFilter != null && rptPerm != null) {
				qFilter.or(rptPerm);
			} else {
				qFilter = rptPerm == null ? qFilter : rptPerm.copy();
			}
			userFilterMap.put(entry.getKey(), rptPerm);
		}
		return qFilter;
	}

	/**
	 * 获取用户F7权限
	 * @param userF7FilterMap
	 * @return
	 */
	private Map<String, QFilter> getF7PermissionQFilter(Map<Long, Map<String, QFilter>> userF7FilterMap, Long reportId) {
		// A copy of the first user's map becomes the accumulator, and later users merge into it key by key.
		// For example, user A {dept: fA} and user B {dept: fB, pos: fP} give dept = fA or fB and
		// pos = fP.
		Map<String, QFilter> qFilterMap = null;
		for (Map.Entry<Long, Map<String, QFilter>> entry : userF7FilterMap.entrySet()) {
			Map<String, QFilter> queryFieldPerm = RptPermService.getQueryFieldPerm(entry.getKey(), reportId);
			if (qFilterMap != null) {
				for (Map.Entry<String, QFilter> permFilterEntry : queryFieldPerm.entrySet()) {
					QFilter qFilter = qFilterMap.get(permFilterEntry.getKey());
					if (qFilter != null) {
						qFilter.or(permFilterEntry.getValue());
					} else {
						qFilter = permFilterEntry.getValue() == null ? null : permFilterEntry.getValue().copy();
					}
					qFilterMap.put(permFilterEntry.getKey(), qFilter);
				}

			} else {
				qFilterMap = Maps.newHashMap(Maps.transformValues(queryFieldPerm, perm -> perm == null ? null : perm.copy()));
			}
			userF7FilterMap.put(entry.getKey(), queryFieldPerm);
		}
		return qFilterMap;
	}

	/**
	 * 通过报表保存数，查询所有是待执行状态的订阅任务详情
	 *
	 * @param subscribeIdList
	 * @return
	 */
	private DynamicObject[] getTasks(List<Long> subscribeIdList) {
		// Only tasks with runstatus "0" under the given subscription records are picked, oldest
		// first by createtime.
		QFilter[] qFilters = {new QFilter("subscriberecord.id", "in", subscribeIdList),
				new QFilter("runstatus", "=", "0")};
		return ReportCenterServiceHelper.
				SUBSCRIBE_TASK_HELPER.query("id,subscriberecord,user,esindex,runstatus,createtime," +
						"starttime,endtime,errormsg,count,traceid,dataqfilter,f7qfilter,admorgf7qfilter",
				qFilters, "createtime asc");
	}

	/**
	 * All tasks get the same message and end time, runstatus "2" and the current trace id, and are
	 * saved in one call.
	 */
	private void writeErrorLog(DynamicObject[] tasks, Exception exception) {
		String errorMsg = ScheduleTaskServiceHelper.getErrorMsg(exception);
		Date date = new Date();
		for (DynamicObject task : tasks) {
			task.set("errormsg", errorMsg);
			task.set("endtime", date);
			task.set("traceid", RequestContext.get().getTraceId());
			task.set("runstatus", "2");
		}
		ReportCenterServiceHelper.saveTasks(tasks);
	}
}
