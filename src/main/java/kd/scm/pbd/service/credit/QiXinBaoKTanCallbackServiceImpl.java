/*
 * Groups the parties listed under related_companies into plaintiff, defendant and litigant name
 * lists by substring-matching each role. The lists are written to ktplaintiff, ktdefendant and
 * ktlitigant in the same map that was passed in, and that map is returned.
 */
package kd.scm.pbd.service.credit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.scm.pbd.extpoint.IBusinessRulesCallBackService;

public class QiXinBaoKTanCallbackServiceImpl implements IBusinessRulesCallBackService {


    private static final String ENTRYNAME = "ktan";

    public String setEntryName() {
        return ENTRYNAME;
    }

    @Override
    public Map<String,Object> analysis(Map<String,Object> mapktanEntry) {
        StringBuilder ktplaintiff = new StringBuilder();
        StringBuilder ktdefendant = new StringBuilder();
        StringBuilder ktlitigant = new StringBuilder();
        // The value is cast to String and parsed as a JSON array. When it is absent or does not
        // parse to a list, all three outputs are empty.
        Object relatedCompanies = mapktanEntry.get("related_companies");
        if(relatedCompanies != null){
            JSONArray listRelatedCompanies = JSON.parseArray((String)relatedCompanies);
            if(listRelatedCompanies instanceof List){
                for(Object obj : listRelatedCompanies){
                    if(obj instanceof Map){
                        Map<String, Object> mapRelatedCompanies = (Map<String, Object>) obj;
                        Object roleObj = mapRelatedCompanies.get("role");
                        Object nameObj = mapRelatedCompanies.get("name");
                        // Only parties with a role are sorted, and the resource texts are looked
                        // up in zh_CN for each such party. Plaintiff is checked first, so a role
                        // containing both texts falls under plaintiff.
                        if(roleObj != null){
                            String role = (String) roleObj;
                            LocaleString ktplaintiffLocaleString = ResManager.getLocaleString("原告", "QiXinBaoKTanCallbackServiceImpl_1", "scm-pbd-mservice");
                            LocaleString ktdefendantLocaleString = ResManager.getLocaleString("被告", "QiXinBaoKTanCallbackServiceImpl_2", "scm-pbd-mservice");
                            String ktplaintiffdefault = ktplaintiffLocaleString.getLocaleValue_zh_CN();
                            String ktdefendantdefault = ktdefendantLocaleString.getLocaleValue_zh_CN();
                            if(role.contains(ktplaintiffdefault)){
                                // A null name is appended as the text null.
                                ktplaintiff.append(nameObj).append(",");
                            }else if(role.contains(ktdefendantdefault)) {
                                ktdefendant.append(nameObj).append(",");
                            }else{
                                ktlitigant.append(nameObj).append(",");
                            }
                        }
                    }
                }
            }
        }
        // Removing the last character strips the trailing comma, e.g. names X and Y under
        // plaintiff give ktplaintiff "X,Y". An empty builder is left as is.
        if(ktplaintiff.length() > 0){
            ktplaintiff.deleteCharAt(ktplaintiff.length()-1);
        }
        if(ktdefendant.length() > 0){
            ktdefendant.deleteCharAt(ktdefendant.length()-1);
        }
        if(ktlitigant.length() > 0){
            ktlitigant.deleteCharAt(ktlitigant.length()-1);
        }
        // StringBuilder instances, not Strings, are stored in the map.
        mapktanEntry.put("ktplaintiff", ktplaintiff);
        mapktanEntry.put("ktdefendant", ktdefendant);
        mapktanEntry.put("ktlitigant", ktlitigant);
        return mapktanEntry;
    }
}
