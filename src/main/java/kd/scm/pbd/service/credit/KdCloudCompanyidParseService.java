/*
 * Builds the request parameters for the big data platform from a bill's name. The company id
 * stored in the business-info record whose supplier name matches becomes company_id.
 */
package kd.scm.pbd.service.credit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.scm.pbd.extpoint.IBusinessRulesRequestParseService;

/**
 * 金蝶大数据平台请求解析类
 *
 */
public class KdCloudCompanyidParseService implements IBusinessRulesRequestParseService {


    /**
     * 自定义请求校验
     *
     * @param dy
     * @return
     */
    @Override
    public Map<String, Object> assembelRequest(DynamicObject dy) {
        return buildkdCloudParams(dy);
    }

    private Map<String, Object> buildkdCloudParams(DynamicObject dy) {

        Map<String, Object> params = new HashMap<>(8);
        String name = dy.getString("name");
        String companyid = null;
        // A blank name skips the lookup and then fails in the same way as an unknown company.
        if (StringUtils.isNotBlank(name)) {
            QFilter qf = new QFilter("suppliername", "=", name);
            DynamicObject load = QueryServiceHelper.queryOne("pbd_business_info", "id,companyid", new QFilter[]{qf});
            if (load != null) {
                companyid = load.getString("companyid");
            }
        }

        if (StringUtils.isNotBlank(companyid)) {
            params.put("company_id", companyid);
        } else {
            throw new KDBizException(ResManager.loadKDString("金蝶大数据平台需配置企业基本信息。", "KdCloudCompanyidParseService_0", "scm-pbd-mservice", new Object[0]));
        }

        return params;

    }

}
