package kd.scm.pbd.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.CodeRuleUtil;
import kd.scm.pbd.common.entity.FieldMappingModel;
import kd.scm.pbd.common.entity.FieldProp;
import kd.scm.pbd.common.entity.ParseFieldMapping;
import kd.scm.pbd.common.entity.ProgrammeParserModel;
import kd.scm.pbd.common.utils.PbdBussinessInfoUtils;

/**
 * Moves values between the platform's result, the standard object and the standard bill. The
 * standard object holds header fields at the top level and each entry as a list of row maps
 * under its key.
 */
public class PbdStandardApiMapperHelper {

    /** Entity key of a standard API's header. */
    public static final String HEADER = "bill";

    /** Platform fields (thirdField) become standard fields (sourceField); a list result gives the entry rows, its first item the header. */
    public static Object parseResultToStandardBillKey(ProgrammeParserModel model, List<ParseFieldMapping> outputMapping, Object result) {
        return remap(result, outputMapping, true, false);
    }

    /** A missing standard bill is made new and audited, with the input source fields; the standard object goes into it and it is saved. */
    @SuppressWarnings("unchecked")
    public static DynamicObject parseResultToStandardDy(DynamicObject bill, ProgrammeParserModel model, List<ParseFieldMapping> input,
            List<ParseFieldMapping> output, Object standardObject, Long orgId) {
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject(model.getStandardBillKey());
            bill.set("billno", CodeRuleUtil.getCodeRule(model.getStandardBillKey()));
            bill.set("billstatus", "C");
            bill.set("org", orgId);
            for (ParseFieldMapping row : input) {
                if (StringUtils.isNotBlank(row.getSourceField())) {
                    bill.set(row.getSourceField(), "3".equals(row.getFieldtype()) ? row.getTargetconstant() : row.getSourceValue());
                }
            }
        }
        if (standardObject instanceof Map) {
            write(bill, (Map<String, Object>) standardObject, "D".equals(model.getApipurpose()));
        }
        PbdBussinessInfoUtils.save(bill);
        return bill;
    }

    /** The fields (comma-separated) of the output entity row whose id is entryEntityId. */
    public static List<FieldProp> transforOutputDyToObject(Long entryEntityId, DynamicObjectCollection entities) {
        List<FieldProp> props = new ArrayList<>(8);
        for (DynamicObject entity : entities) {
            if (entryEntityId != null && entryEntityId == entity.getLong("id")) {
                for (String key : Objects.toString(entity.getString("fields"), "").split(",")) {
                    if (!key.isBlank()) {
                        props.add(new FieldProp(key.trim(), entity.getString("entitykey")));
                    }
                }
            }
        }
        return props;
    }

    /** The standard object read back from a stored standard bill. */
    public static Object parseDyToObjectResult(DynamicObject bill, ProgrammeParserModel model, List<ParseFieldMapping> outputMapping) {
        return remap(bill, outputMapping, false, false);
    }

    /**
     * Reads each mapped field of src (a map, a record or a list of rows) into a new object keyed by
     * the other side's field: thirdField or sourceField to sourceField or targetField. A constant
     * (fieldtype "3") gives a header value; "entry.field" on both sides maps entry rows by index.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> remap(Object src, List<? extends FieldMappingModel> mappings, boolean fromThird, boolean toTarget) {
        Map<String, Object> out = new LinkedHashMap<>(8);
        Object head = src instanceof List ? (((List<?>) src).isEmpty() ? null : ((List<?>) src).get(0)) : src;
        for (FieldMappingModel m : mappings) {
            String from = fromThird ? m.getThirdField() : m.getSourceField();
            String to = toTarget ? m.getTargetField() : m.getSourceField();
            if (StringUtils.isBlank(to)) {
                continue;
            }
            if ("3".equals(m.getFieldtype())) {
                if (!to.contains(".")) {
                    out.put(to, m.getTargetconstant());
                }
            } else if (StringUtils.isBlank(from)) {
                continue;
            } else if (!to.contains(".")) {
                out.put(to, value(head, from));
            } else {
                Object found = src instanceof List ? src : value(src, from.split("\\.")[0]);
                List<?> rows = found instanceof List ? (List<?>) found : Collections.emptyList();
                List<Map<String, Object>> outRows = (List<Map<String, Object>>) out.computeIfAbsent(to.split("\\.")[0], k -> new ArrayList<>());
                for (int i = 0; i < rows.size(); i++) {
                    if (outRows.size() <= i) {
                        outRows.add(new LinkedHashMap<>(8));
                    }
                    outRows.get(i).put(last(to), value(rows.get(i), last(from)));
                }
            }
        }
        return out;
    }

    /** Header values are set (a null leaves the field as it is); entry rows replace the entry's rows, or are added to them when append. */
    @SuppressWarnings("unchecked")
    public static void write(DynamicObject target, Map<String, Object> values, boolean append) {
        values.forEach((key, value) -> {
            if (value instanceof List) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                if (!append) {
                    rows.clear();
                }
                for (Object row : (List<?>) value) {
                    if (row instanceof Map) {
                        DynamicObject newRow = rows.addNew();
                        ((Map<String, Object>) row).forEach((field, v) -> newRow.set(field, plain(v)));
                    }
                }
            } else if (value != null) {
                target.set(key, plain(value));
            }
        });
    }

    private static Object plain(Object value) {
        return value instanceof CharSequence ? value.toString() : value;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private static Object value(Object src, String key) {
        if (src instanceof Map) {
            return ((Map<?, ?>) src).get(key);
        }
        return src instanceof DynamicObject ? ((DynamicObject) src).get(key) : null;
    }
}
