/*
 * Builds the request parameters for a business-rules call from the current tenant and ignores the
 * record passed in; assembelRequest simply delegates to buildkdCloudParams.
 */
package kd.scm.pbd.service.credit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.tenant.TenantInfo;
import kd.sdk.scm.pbd.extpoint.IBusinessRulesRequestParseService;

public class KdCloudDefaultParamParseService implements IBusinessRulesRequestParseService {
    @Override
    public Map<String, Object> assembelRequest(DynamicObject dy) {
        return this.buildkdCloudParams();
    }

    /**
     * Reads the tenant info from the request context. When it is null the returned map is empty;
     * otherwise the map holds client_company_id and client_company_name.
     */
    private Map<String, Object> buildkdCloudParams() {
        Map<String, Object> params = new HashMap<>(8);
        TenantInfo tenantInfo = RequestContext.get().getTenantInfo();
        if (tenantInfo != null) {
            params.put("client_company_id", tenantInfo.getId());
            params.put("client_company_name", tenantInfo.getName());
        }

        return params;
    }
}
