/*
 * Stores a report's data for one subscription run: the rows that the report side serves, kept
 * when they pass the users' combined data filter and every F7 field filter, are saved under one
 * index name for the run; then every task of the run is finished with that index and row count.
 */
package kd.hr.hrptc.business.datastore;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.business.servicehelper.ReportCenterServiceHelper;
import kd.hr.hrptmc.business.repdesign.ReportDataService;

public class SubscribeDataStoreService {

    private final Long reportId;
    private final DynamicObject[] tasks;
    private final QFilter permission;
    private final Map<String, QFilter> f7Permission;

    /**
     * A null permission filter or F7 map restricts nothing.
     */
    public SubscribeDataStoreService(Long reportId, DynamicObject[] tasks, QFilter permission,
                                     Map<String, QFilter> f7Permission) {
        this.reportId = reportId;
        this.tasks = tasks;
        this.permission = permission;
        this.f7Permission = f7Permission == null ? Map.of() : f7Permission;
    }

    public void execute() {
        List<QFilter> filters = f7Permission.values().stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (permission != null) {
            filters.add(permission);
        }
        List<Map<String, Object>> rows = ReportDataService.queryRows(reportId).stream()
            .filter(row -> filters.stream().allMatch(filter -> filter.test(row::get)))
            .collect(Collectors.toList());
        String esIndex = "hrptc_subscribe_" + reportId + "_" + ID.genStringId();
        HRBaseServiceHelper indexHelper = new HRBaseServiceHelper(esIndex);
        for (Map<String, Object> row : rows) {
            DynamicObject data = indexHelper.generateEmptyDynamicObject();
            row.forEach(data::set);
            indexHelper.saveOne(data);
        }
        Date endTime = new Date();
        for (DynamicObject task : tasks) {
            task.set("esindex", esIndex);
            task.set("count", rows.size());
            task.set("endtime", endTime);
            task.set("runstatus", "1");
        }
        ReportCenterServiceHelper.saveTasks(tasks);
    }
}
