package kd.scm.pbd.common.entity;

/**
 * A field-map row with the values of one call on each side.
 */
public class ParseFieldMapping extends FieldMappingModel {

    private Object sourceValue;
    private Object targetValue;
    private Object thirdValue;

    public ParseFieldMapping(FieldMappingModel row, Object value) {
        super(row.getFieldtype(), row.getSourceField(), row.getTargetField(), row.getThirdField(), row.getTargetconstant());
        this.sourceValue = value;
        this.targetValue = value;
        this.thirdValue = value;
    }

    public Object getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(Object sourceValue) {
        this.sourceValue = sourceValue;
    }

    public Object getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(Object targetValue) {
        this.targetValue = targetValue;
    }

    public Object getThirdValue() {
        return thirdValue;
    }
}
