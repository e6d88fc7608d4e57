/* Stand-in for the shared library's search index client: a filter, field op values ("=" or "in": any value, "!=": none). */
package kd.scm.common.es.storage;

public class EsFilterField {
    private String field;
    private String op;
    private Object[] values;

    public EsFilterField() {
    }

    public EsFilterField(String field, String op, Object[] values) {
        this.field = field;
        this.op = op;
        this.values = values;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public Object[] getValues() {
        return values;
    }

    public void setValues(Object[] values) {
        this.values = values;
    }
}
