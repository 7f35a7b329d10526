/*
 * Stand-in for the report-management side's report data query: serves the rows that the caller
 * put there for a report, and refuses a report it does not know.
 */
package kd.hr.hrptmc.business.repdesign;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public final class ReportDataService {

    private static final Map<Long, List<Map<String, Object>>> ROWS = new ConcurrentHashMap<>();

    private ReportDataService() {
    }

    public static void putRows(long reportId, List<Map<String, Object>> rows) {
        ROWS.put(reportId, List.copyOf(rows));
    }

    public static List<Map<String, Object>> queryRows(long reportId) {
        List<Map<String, Object>> rows = ROWS.get(reportId);
        if (rows == null) {
            throw new KDBizException("report " + reportId + " has no data");
        }
        return rows;
    }
}
