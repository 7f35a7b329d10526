/*
 * Stand-in for the platform's operation context: one per thread, unless a worker is handed the
 * caller's.
 */
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext context) {
        CURRENT.set(context);
    }
}
