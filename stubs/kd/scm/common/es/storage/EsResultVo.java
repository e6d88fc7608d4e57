/* Stand-in for the shared library's search index client: one page of hits, the total hit count and the aggregations. */
package kd.scm.common.es.storage;

import java.util.List;
import java.util.Map;

public class EsResultVo {
    private final List<Map<String, Object>> resultData;
    private final long totalHits;
    private final Map<String, Map<String, Object>> aggsData;

    public EsResultVo(List<Map<String, Object>> resultData, long totalHits, Map<String, Map<String, Object>> aggsData) {
        this.resultData = resultData;
        this.totalHits = totalHits;
        this.aggsData = aggsData;
    }

    public List<Map<String, Object>> getResultData() {
        return resultData;
    }

    public long getTotalHits() {
        return totalHits;
    }

    public Map<String, Map<String, Object>> getAggsData() {
        return aggsData;
    }
}
