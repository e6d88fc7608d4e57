/* Stand-in for the shared library's search index client: one property and the value to set. */
package kd.scm.common.es.storage;

public class EsPropertyValue {
    private final String property;
    private final Object value;

    public EsPropertyValue(String property, Object value) {
        this.property = property;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
