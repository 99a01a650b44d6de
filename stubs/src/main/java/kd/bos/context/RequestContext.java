// Stand-in for the host platform's request context (current user and trace id).
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    /**
     * One context shared by all threads here; the platform keeps one per thread.
     */
    private static volatile RequestContext current = new RequestContext(1L, "admin");
    private final long userId;
    private final String userName;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    private RequestContext(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public static RequestContext get() {
        return current;
    }

    /** Stub-only: used by Host.setUser / Host.reset. */
    public static void setCurrent(long userId, String userName) {
        current = new RequestContext(userId, userName);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTraceId() {
        return traceId;
    }
}
