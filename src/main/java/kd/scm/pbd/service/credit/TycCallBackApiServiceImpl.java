/*
 * Handles the monitoring service's callback requests, which arrive as a map holding a method, a
 * data string and a signature. Each request is checked by recomputing md5Hex(data + secret), where
 * the secret is read from the integration link record. A "get" request is answered with a fresh
 * verify code and its signature. A "post" request is forwarded as an event and to the
 * business-rules service. Unknown methods and bad signatures get "fail".
 */
package kd.scm.pbd.service.credit;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.JacksonJsonUtil;

public class TycCallBackApiServiceImpl {

    private static Log log = LogFactory.getLog(TycCallBackApiServiceImpl.class);

    /**
     * Returns a plain string: a JSON handshake for "get", "ok" for an accepted "post", otherwise
     * "fail".
     */
    public String doAction(Map<String, Object> map) throws Exception {
        String method = (String)map.get("method");
        String sign = (String)map.get("sign");
        String data = (String)map.get("data");

        log.info("天眼查监控回调：map={}", JSONObject.toJSONString(map));
        log.info("天眼查监控回调：data={}", data);

        if ("get".equals(method)) {
            String appsecretNew = getAppsecretNew();
            boolean verifySign = verifySign(data, sign, appsecretNew);
            log.info("天眼查监控回调：verifySign={}", verifySign);
            if (verifySign) {
                Long id = DB.genGlobalLongId();
                // Keeps the first 16 characters of the new global id's decimal form; the reply
                // signs that code plus the secret with the same md5Hex scheme used to verify.
                String newVerifyCode = id.toString().substring(0, 16);
                String reSign = CommonUtil.md5Hex(newVerifyCode + appsecretNew);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("verifyCode", newVerifyCode);
                jsonObject.put("sign", reSign);
                log.info("天眼查监控回调：verifySign={}", jsonObject.toJSONString());
                return jsonObject.toJSONString();
            } else {
                return "fail";
            }
        } else if ("post".equals(method)) {
            String appsecretNew = getAppsecretNew();
            boolean verifySign = verifySign(data, sign, appsecretNew);
            log.info("天眼查监控回调：verifySign={}", verifySign);
            if (verifySign) {
                // The data is parsed and serialized again, so the forwarded string is the parsed
                // JSON; a body that is not a JSON object ends in an exception out of doAction.
                JSONObject parse = JSONObject.parseObject(data);
                callback(parse.toJSONString());
                return "ok";
            } else {
                return "fail";
            }
        } else {
            return "fail";
        }

    }

    /**
     * description: 触发回调事件并交给业务规则服务处理
     */
    private void callback(String data) throws Exception {

        Map<String, String> param = new HashMap<>(8);
        param.put("data", data);

        String json = JacksonJsonUtil.toJSON(param);
        // The event is triggered first, so an exception here means the business-rules callback
        // below is not run.
        EventServiceHelper.triggerEventSubscribe("srm_pbd_monitor_callback_msg", json);
    
        BusinessRulesServiceImpl service = new BusinessRulesServiceImpl();
        // Dispatched under the root organization with fixed entity and action keys; the raw data
        // string is passed unchanged.
        service.callback(OrgUnitServiceHelper.getRootOrgId(),"pbd_business_info", "callback", data);
    }

    /**
     * description: 验签
     * @param postData 回调数据
     * @param sign     天眼查推送过来的签名(值为sign的值)
     * @param appsecretNew 第三方系统database_link新的密钥(appsecret_new)
     * @return boolean
     */
    private boolean verifySign(String postData, String sign, String appsecretNew) {
        // Without a configured secret no request verifies, so both methods answer "fail".
        if (appsecretNew == null) {
            return false;
        }
        String reSign = CommonUtil.md5Hex(postData + appsecretNew);
        log.info("天眼查监控回调：reSign={}", reSign);
        if (reSign.equals(sign)) {
            return true;
        }else {
            return false;
        }

    }

    /**
     * description: 第三方系统database_link新的密钥(appsecret_new)
     * @return java.lang.String
     */
    private String getAppsecretNew() {
        // Reads the secret from the single link record with this number; null when no such record
        // exists.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("isc_database_link", "appsecret_new",
            new QFilter[] {new QFilter("number", "=", "SCM-TYC-MONITOR")});
        if (dynamicObject != null) {
            return dynamicObject.getString("appsecret_new");
        }
        return null;
    }

}
