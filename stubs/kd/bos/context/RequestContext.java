/* Stand-in for the host platform's request context: a trace id per context and the tenant named by the settings kd.tenant.id and kd.tenant.name. */
package kd.bos.context;

import java.util.UUID;

import kd.bos.tenant.TenantInfo;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private final String traceId = UUID.randomUUID().toString();
    private final TenantInfo tenantInfo = new TenantInfo(System.getProperty("kd.tenant.id", "tenant"),
            System.getProperty("kd.tenant.name", "tenant"));

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getTraceId() {
        return traceId;
    }

    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }
}
