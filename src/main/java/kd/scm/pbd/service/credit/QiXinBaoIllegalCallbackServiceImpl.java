/*
 * Copies the listing and removal details of a record out of its execution JSON array into flat
 * fields of the entry map. Both dates are converted through FieldTypeUtil as datetime values.
 * analysis changes the passed map in place and returns it.
 */
package kd.scm.pbd.service.credit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.scm.pbd.common.utils.FieldTypeUtil;
import kd.sdk.scm.pbd.extpoint.IBusinessRulesCallBackService;

public class QiXinBaoIllegalCallbackServiceImpl implements IBusinessRulesCallBackService {


    private static final String ENTRYNAME = "illegal";

    public String setEntryName() {
        return ENTRYNAME;
    }

    /**
     *     列入异常名录（in_department列入机关、in_reason列入原因、in_date列入时间）
     *     移出异常名录（out_department移出机关、out_reason移出原因、out_date移出时间）
     */
    @Override
    public Map<String,Object> analysis(Map<String,Object> mapktanEntry) {
        Object executions = mapktanEntry.get("execution");
        // execution must be a String holding a JSON array; a null value, or a parse that is not a
        // list, leaves the map unchanged.
        if(executions != null){
            JSONArray listexecutions = JSON.parseArray((String)executions);
            if(listexecutions instanceof List){
                for(Object obj : listexecutions){
                    if(obj instanceof Map){
                        // Every Map element overwrites the same six keys, so with several elements
                        // only the last one's values remain. A key absent from that element is
                        // stored as null.
                        Map<String, Object> execution = (Map<String, Object>) obj;
                        mapktanEntry.put("putdepartment",execution.get("in_department"));
                        mapktanEntry.put("putreason",execution.get("in_reason"));
                        Object indate = execution.get("in_date");
                        Object indateValue = FieldTypeUtil.transferFieldValue("datetime",indate);
                        mapktanEntry.put("putdate",indateValue);
                        mapktanEntry.put("illegalremovedepartment",execution.get("out_department"));
                        mapktanEntry.put("illegalremovereason",execution.get("out_reason"));
                        Object outdate = execution.get("out_date");
                        Object outdateValue = FieldTypeUtil.transferFieldValue("datetime",outdate);
                        mapktanEntry.put("illegalremovedate",outdateValue);
                    }
                }
            }
        }
        return mapktanEntry;
    }
}
