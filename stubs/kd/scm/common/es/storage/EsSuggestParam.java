/* Stand-in for the shared library's search index client: the field and prefix to complete, and how many answers. */
package kd.scm.common.es.storage;

public class EsSuggestParam {
    private String field;
    private String prefix;
    private int size = 10;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
