/*
 * The deletion service that ReportSubscribeConfigService registers in its transaction as
 * "HRPTCScheDelECSService": when the transaction closes, it releases the plans and job of each map
 * under "scheMaps" through the four-argument deleteSchedulePlan.
 */
package kd.hr.hrptc.business.subscribe;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.kdtx.common.CommonParam;

public class HRPTCScheDelECSService implements Consumer<CommonParam> {

    @Override
    @SuppressWarnings("unchecked")
    public void accept(CommonParam param) {
        ReportSubscribeConfigService configService = new ReportSubscribeConfigService();
        for (Map<String, Object> scheMap : (List<Map<String, Object>>) param.get("scheMaps")) {
            configService.deleteSchedulePlan((String) scheMap.get("planId"), (String) scheMap.get("planLastId"),
                (String) scheMap.get("jobId"), (List<Long>) scheMap.get("subscribeIds"));
        }
    }
}
