package kd.scm.pbd.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pbd.common.entity.FieldMappingModel;
import kd.scm.pbd.common.entity.FieldProp;
import kd.scm.pbd.common.entity.ParseFieldMapping;
import kd.scm.pbd.common.entity.ProgrammeParserModel;

/**
 * Turns an interface's field maps into the mappings of one call.
 */
public class PbdServiceRuleMappingHelper {

    /** An input row's value is its constant (fieldtype "3"), else the business object's target field when there is one. */
    public static List<ParseFieldMapping> inputMapping(DynamicObject dy, ProgrammeParserModel model, DynamicObject standardApi, Long entryEntityId) {
        List<ParseFieldMapping> mappings = new ArrayList<>(8);
        for (FieldMappingModel row : model.getInputsfieldmap()) {
            Object value = "3".equals(row.getFieldtype()) ? row.getTargetconstant()
                    : dy == null || StringUtils.isBlank(row.getTargetField()) ? null : dy.get(row.getTargetField());
            mappings.add(new ParseFieldMapping(row, value));
        }
        return mappings;
    }

    /** The output rows, then each field of the interface's standard entity that no row names, by the same name on the platform. */
    public static List<ParseFieldMapping> outputMapping(DynamicObject dy, ProgrammeParserModel model, DynamicObject standardApi, Long entryEntityId) {
        List<ParseFieldMapping> mappings = new ArrayList<>(8);
        model.getOutputsfieldmap().forEach(row -> mappings.add(new ParseFieldMapping(row, null)));
        for (FieldProp prop : PbdStandardApiMapperHelper.transforOutputDyToObject(entryEntityId, standardApi.getDynamicObjectCollection("outputsentity"))) {
            String key = PbdStandardApiMapperHelper.HEADER.equals(prop.getEntity()) ? prop.getKey() : prop.getEntity() + "." + prop.getKey();
            if (mappings.stream().noneMatch(m -> key.equals(m.getSourceField()))) {
                mappings.add(new ParseFieldMapping(new FieldMappingModel("0", key, null, key, null), null));
            }
        }
        return mappings;
    }
}
