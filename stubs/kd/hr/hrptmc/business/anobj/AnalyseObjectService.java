/*
 * Stand-in for the report-management side's analysis-object service: knows which field aliases
 * of a report are admin-org fields, as the caller set them up.
 */
package kd.hr.hrptmc.business.anobj;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AnalyseObjectService {

    private static final AnalyseObjectService INSTANCE = new AnalyseObjectService();

    private final Map<Long, Map<String, Long>> adminOrgFields = new ConcurrentHashMap<>();

    public static AnalyseObjectService getInstance() {
        return INSTANCE;
    }

    public void putAdminOrgField(long reportId, String fieldAlias, long fieldId) {
        adminOrgFields.computeIfAbsent(reportId, id -> new ConcurrentHashMap<>()).put(fieldAlias, fieldId);
    }

    /** Alias to field id, for those of the aliases that are admin-org fields of the report. */
    public Map<String, Long> queryAdminOrgFieldIdByFieldAlias(long reportId, List<String> fieldAliases) {
        Map<String, Long> fields = adminOrgFields.getOrDefault(reportId, Map.of());
        Map<String, Long> found = new HashMap<>();
        fieldAliases.stream().filter(fields::containsKey).forEach(alias -> found.put(alias, fields.get(alias)));
        return found;
    }
}
