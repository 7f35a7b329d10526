/*
 * Stand-in for the distributed transaction's handle. Closing it without a rollback runs each
 * registered service with its param. A service is found by "cloud.app.serviceName" in
 * dtx-services.properties, which names a class that accepts the CommonParam.
 */
package kd.bos.kdtx.sdk.session;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import kd.bos.kdtx.common.CommonParam;

public class DTXHandle implements AutoCloseable {

    private final List<Runnable> services = new ArrayList<>();
    private boolean rollback;

    @SuppressWarnings("unchecked")
    public void register(String cloudId, String appId, String serviceName, CommonParam param) throws Exception {
        Properties declared = new Properties();
        try (InputStream in = DTXHandle.class.getResourceAsStream("/dtx-services.properties")) {
            if (in != null) {
                declared.load(in);
            }
        }
        String className = declared.getProperty(cloudId + "." + appId + "." + serviceName);
        if (className == null) {
            throw new IllegalStateException("no service declared as " + serviceName);
        }
        Consumer<CommonParam> service = (Consumer<CommonParam>) Class.forName(className).getDeclaredConstructor().newInstance();
        services.add(() -> service.accept(param));
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!rollback) {
            services.forEach(Runnable::run);
        }
    }
}
