/*
 * Stand-in for the report-management side's report permission service: answers with the data,
 * F7-field and admin-org permissions that the caller put there per user and report.
 */
package kd.hr.hrptmc.business.repdesign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;

public final class RptPermService {

    private static final Map<String, QFilter> RPT_PERMS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, QFilter>> FIELD_PERMS = new ConcurrentHashMap<>();
    private static final Map<String, Map<Long, QFilter>> STRUCT_PERMS = new ConcurrentHashMap<>();

    private RptPermService() {
    }

    public static void putRptPerm(long userId, long reportId, QFilter filter) {
        RPT_PERMS.put(userId + "/" + reportId, filter);
    }

    public static void putQueryFieldPerm(long userId, long reportId, String fieldAlias, QFilter filter) {
        FIELD_PERMS.computeIfAbsent(userId + "/" + reportId, key -> new ConcurrentHashMap<>()).put(fieldAlias, filter);
    }

    public static void putStructPerm(long userId, long reportId, long fieldId, long structId, QFilter filter) {
        STRUCT_PERMS.computeIfAbsent(userId + "/" + reportId + "/" + fieldId, key -> new ConcurrentHashMap<>())
            .put(structId, filter);
    }

    /** The user's data filter on the report, or null when none was set. */
    public static QFilter getRptPerm(Long userId, Long reportId) {
        return RPT_PERMS.get(userId + "/" + reportId);
    }

    /** Field alias to the user's filter on that F7 field. */
    public static Map<String, QFilter> getQueryFieldPerm(Long userId, Long reportId) {
        return new HashMap<>(FIELD_PERMS.getOrDefault(userId + "/" + reportId, Map.of()));
    }

    public static List<Long> getStructIds(long userId, long reportId, Long fieldId) {
        return new ArrayList<>(STRUCT_PERMS.getOrDefault(userId + "/" + reportId + "/" + fieldId, Map.of()).keySet());
    }

    public static QFilter getQueryFieldPerm(long userId, long reportId, long fieldId, Long structId) {
        return STRUCT_PERMS.getOrDefault(userId + "/" + reportId + "/" + fieldId, Map.of()).get(structId);
    }
}
