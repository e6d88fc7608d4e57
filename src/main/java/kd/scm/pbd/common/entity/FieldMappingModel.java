package kd.scm.pbd.common.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One field-map row of a scheme interface: fieldtype "0" field or "3" constant; sourceField on the
 * standard bill, targetField on the business object, thirdField on the platform. "entry.field"
 * names a field of an entry's rows.
 */
public class FieldMappingModel {

    private final String fieldtype;
    private final String sourceField;
    private final String targetField;
    private final String thirdField;
    private final String targetconstant;

    public FieldMappingModel(String fieldtype, String sourceField, String targetField, String thirdField, String targetconstant) {
        this.fieldtype = fieldtype;
        this.sourceField = sourceField;
        this.targetField = targetField;
        this.thirdField = thirdField;
        this.targetconstant = targetconstant;
    }

    public FieldMappingModel(DynamicObject row) {
        this(row.getString("fieldtype"), row.getString("sourcefield"), row.getString("targetfield"),
                row.getString("thirdfield"), row.getString("targetconstant"));
    }

    public String getFieldtype() {
        return fieldtype;
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getTargetField() {
        return targetField;
    }

    public String getThirdField() {
        return thirdField;
    }

    public String getTargetconstant() {
        return targetconstant;
    }
}
