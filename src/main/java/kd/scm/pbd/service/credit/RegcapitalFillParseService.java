/*
 * Converts a registered-capital text from a business-rules result into a BigDecimal and writes it
 * to the record's regcapital field. fillDyByResult drives the path. transferCapital multiplies by
 * 10000 when the text contains the character that decodeUnicode rebuilds from an escape, and
 * strTransferBigDecimal strips ideographs before parsing.
 */
package kd.scm.pbd.service.credit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.scm.pbd.extpoint.IBusinessRulesFillParseService;

public class RegcapitalFillParseService implements IBusinessRulesFillParseService {

    private static Log log = LogFactory.getLog(RegcapitalFillParseService.class);
    private static String REGEX_CHINESE = "[\u4e00-\u9fa5]";

    /**
     * No request parameters are needed, so an empty map is returned.
     */
    public Map<String, Object> assembelRequest(DynamicObject dy) {
        return new HashMap<>(8);
    }

    /**
     * Sets dy's regcapital only when the result is a Map with a non-null regcapital; the returned
     * map is always empty.
     */
    @Override
    public Map<String, Object> fillDyByResult(DynamicObject dy, Object standardResult) {
        // 将返回结果中的注册资本转换为金额后回填到 dy
        log.info("注册资本转换插件参数：{}", standardResult);
        Map<String, Object> map = new HashMap<>(8);
        if (standardResult instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) standardResult;
            Object regcapital =  result.get("regcapital");
            if(!Objects.isNull(regcapital)) {
                BigDecimal regAmount = transferCapital(regcapital);
                dy.set("regcapital", regAmount);
            }
        }
        return map;
    }

    /**
     * 注册资本处理
     */
    private BigDecimal transferCapital(Object regcapital){
        BigDecimal regAmount = BigDecimal.ZERO;
        String str = regcapital.toString();
        // Any parse failure, such as leftover letters, commas or symbols, is logged and yields
        // ZERO, so a bad value still writes 0 to the record.
        try {
            String Wan = "\\u4e07";
            String gbEncoding = decodeUnicode(Wan);
            // For example, 500 followed by that character gives 500 × 10000 = 5000000, while a
            // plain 500.5 stays 500.5.
            if(str.contains(gbEncoding)){
                regAmount = strTransferBigDecimal(str);
                regAmount = regAmount.multiply(BigDecimal.valueOf(10000));
            }else{
                regAmount = strTransferBigDecimal(str);
            }
        } catch (Exception e) {
            log.warn("注册资本转换插件");
            log.warn(e);
            regAmount = BigDecimal.ZERO;
        }
        return regAmount;
    }

    /**
     * 字符处理
     */
    private BigDecimal strTransferBigDecimal(String str){
        // Removes only the characters in the range u4e00–u9fa5. If nothing is left the amount is
        // ZERO; otherwise the trimmed remainder is parsed.
        Pattern pat = Pattern.compile(REGEX_CHINESE);
        Matcher mat = pat.matcher(str);
        String strMatcher = mat.replaceAll("");
        if(StringUtils.isNotEmpty(strMatcher)) {
            BigDecimal regAmount = new BigDecimal(strMatcher.trim());
            return regAmount;
        }else{
            return BigDecimal.ZERO;
        }
    }

    // unicode 转中文
    public static String decodeUnicode(String dataStr) {
        int start = 0;
        int end = 0;
        final StringBuilder buffer = new StringBuilder();
        while (start > -1) {
            end = dataStr.indexOf("\\u", start + 2);
            String charStr = "";
            if (end == -1) {
                charStr = dataStr.substring(start + 2, dataStr.length());
            } else {
                charStr = dataStr.substring(start + 2, end);
            }
            char letter = (char) Integer.parseInt(charStr, 16); // 16进制parse整形字符串。
            String str = Character.valueOf(letter).toString();
            buffer.append(str);
            start = end;
        }
        return buffer.toString();
    }


}
