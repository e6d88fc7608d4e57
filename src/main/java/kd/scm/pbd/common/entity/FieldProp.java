package kd.scm.pbd.common.entity;

/**
 * An output field of a standard API's entity ("bill": the header).
 */
public class FieldProp {

    private final String key;
    private final String entity;

    public FieldProp(String key, String entity) {
        this.key = key;
        this.entity = entity;
    }

    public String getKey() {
        return key;
    }

    public String getEntity() {
        return entity;
    }
}
