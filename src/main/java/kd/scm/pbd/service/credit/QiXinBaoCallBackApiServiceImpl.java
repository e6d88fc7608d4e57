/*
 * Handles a change notification pushed in as a JSON string. The raw text is first republished as a
 * custom event. The parsed change is then reshaped into a single-item TycMonitorDto, and its JSON
 * is handed to BusinessRulesServiceImpl.callback under the root org. doAction is the entry point
 * and returns "200" only when callback finishes without throwing; any exception propagates to the
 * caller.
 */
package kd.scm.pbd.service.credit;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scm.pbd.common.entity.QiXinBaoCallBackDto;
import kd.scm.pbd.common.entity.TycMonitorDto;

/**
 * @Desc 企信宝回调结果
 */
public class QiXinBaoCallBackApiServiceImpl {

    public String doAction(String data) throws Exception {
        callback(data);
        return "200";
    }

    private void callback(String data) throws Exception {

        // 自定义事件-数据转发
        Map<String, String> param = new HashMap<>(8);
        param.put("data", data);
        String json = JSON.toJSONString(param);
        EventServiceHelper.triggerEventSubscribe("srm_pbd_monitor_callback_msg", json);

        QiXinBaoCallBackDto qixinBaodto = JSON.parseObject(data, QiXinBaoCallBackDto.class);
        String changeTablename = qixinBaodto.getChangeTablename();
        // 1、构建列表返回值
        TycMonitorDto dto = new TycMonitorDto();
        // 2、构建列表Items
        List<Object> arrayList = new ArrayList<Object>();

        Object changeAfter = qixinBaodto.getChangeAfter();
        // When changeAfter is not a Map, the dto stays empty but is still sent below.
        if (changeAfter instanceof Map) {
            Map<String, Object> changeAfterMap = (Map) changeAfter;

            changeAfterMap.put("companyName", qixinBaodto.getName());
            changeAfterMap.put("creditNo", qixinBaodto.getCreditNo());
            changeAfterMap.put("companyId", qixinBaodto.getEid());

            Object changeBefore = qixinBaodto.getChangeBefore();
            if (changeBefore instanceof Map) {
                Map<String, Object> changeBeforeMap = (Map) changeBefore;

                // Before-values are copied in with a before_ prefix, e.g. key status becomes
                // before_status, so they sit beside the after-values in one map. A copied key
                // overwrites an existing key of the same name.
                for (Map.Entry<String, Object> entry : changeBeforeMap.entrySet()) {
                    changeAfterMap.put("before_" + entry.getKey(), entry.getValue());
                }
            }

            arrayList.add(changeAfterMap);

            String changeType = qixinBaodto.getChangeType();
            LocaleString changeTypeLocaleString = ResManager.getLocaleString("新增", "QiXinBaoCallBackApiServiceImpl_1", "scm-pbd-mservice");
            String defaultchangeType = changeTypeLocaleString.getLocaleValue_zh_CN();
            // Total is 1 only when changeType equals the zh_CN text of resource
            // QiXinBaoCallBackApiServiceImpl_1; a null or any other type gives 0.
            if (defaultchangeType.equals(changeType)) {
                dto.setTotal(1);
            }else{
                dto.setTotal(0);
            }
            dto.setChangeFields(JSON.toJSONString(qixinBaodto.getChangeFields()));
            dto.setChangeType(qixinBaodto.getChangeType());
            dto.setTypeName(changeTablename);
            dto.setItems(arrayList);
        }

        // 3、创建回调requst
        BusinessRulesServiceImpl service = new BusinessRulesServiceImpl();
        service.callback(OrgUnitServiceHelper.getRootOrgId(), "pbd_business_info",
                "callback", JSON.toJSONString(dto));
    }

}
