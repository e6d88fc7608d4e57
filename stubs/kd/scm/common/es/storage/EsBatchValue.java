/* Stand-in for the shared library's search index client: the properties to set on one document. */
package kd.scm.common.es.storage;

public class EsBatchValue {
    private final Long id;
    private final EsPropertyValue[] values;

    public EsBatchValue(Long id, EsPropertyValue[] values) {
        this.id = id;
        this.values = values;
    }

    public Long getId() {
        return id;
    }

    public EsPropertyValue[] getValues() {
        return values;
    }
}
