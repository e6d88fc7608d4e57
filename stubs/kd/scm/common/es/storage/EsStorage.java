/*
 * Stand-in for the shared library's search index client: the in-memory indexes of one region, each
 * document a property map keyed by its id; aggregations "terms" (buckets, with sub "aggs") and "sum".
 */
package kd.scm.common.es.storage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class EsStorage {
    private final Map<String, Map<Long, Map<String, Object>>> indexes = new ConcurrentHashMap<>();

    /** Sets the given properties on each document by id; a missing document is created. */
    public void batchUpdate(String indexName, String docType, EsBatchValue[] batchValues) {
        Map<Long, Map<String, Object>> docs = indexes.computeIfAbsent(indexName, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
        synchronized (docs) {
            for (EsBatchValue batchValue : batchValues) {
                Map<String, Object> doc = docs.computeIfAbsent(batchValue.getId(), id -> new LinkedHashMap<>(Map.of("id", id)));
                for (EsPropertyValue value : batchValue.getValues()) {
                    doc.put(value.getProperty(), value.getValue());
                }
            }
        }
    }

    public EsResultVo search(String indexName, EsSearchParam param, Map<String, Object> aggs) {
        List<EsFilterField> filters = param.getEsFilterFields() == null ? List.of() : param.getEsFilterFields();
        List<Map<String, Object>> hits = docs(indexName).stream()
                .filter(doc -> filters.stream().allMatch(f -> matches(doc, f))).collect(Collectors.toList());
        int from = Math.min(param.getPageNum() * param.getPageSize(), hits.size());
        Map<String, Map<String, Object>> aggsData = new LinkedHashMap<>();
        if (aggs != null) {
            aggs.forEach((name, def) -> aggsData.put(name, aggregate(hits, (Map<String, Object>) def)));
        }
        return new EsResultVo(new ArrayList<>(hits.subList(from, Math.min(from + param.getPageSize(), hits.size()))), hits.size(), aggsData);
    }

    /** Distinct values of the field that start with the prefix, in order, at most size of them. */
    public List<String> suggest(String indexName, EsSuggestParam param) {
        return docs(indexName).stream().map(doc -> doc.get(param.getField())).filter(Objects::nonNull).map(String::valueOf)
                .filter(v -> v.startsWith(param.getPrefix())).distinct().sorted().limit(param.getSize()).collect(Collectors.toList());
    }

    private List<Map<String, Object>> docs(String indexName) {
        Map<Long, Map<String, Object>> docs = indexes.getOrDefault(indexName, Map.of());
        synchronized (docs) {
            return docs.values().stream().map(LinkedHashMap::new).collect(Collectors.toList());
        }
    }

    private static boolean matches(Map<String, Object> doc, EsFilterField filter) {
        Object actual = doc.get(filter.getField());
        boolean any = actual != null && Arrays.stream(filter.getValues()).anyMatch(v -> String.valueOf(actual).equals(String.valueOf(v)));
        switch (filter.getOp()) {
            case "=":
            case "in":
                return any;
            case "!=":
                return !any;
            default:
                throw new IllegalArgumentException("unsupported filter op: " + filter.getOp());
        }
    }

    private static Map<String, Object> aggregate(List<Map<String, Object>> docs, Map<String, Object> def) {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> terms = (Map<String, Object>) def.get("terms");
        Map<String, Object> sum = (Map<String, Object>) def.get("sum");
        if (terms != null) {
            Map<Object, List<Map<String, Object>>> groups = docs.stream().filter(d -> d.get(terms.get("field")) != null)
                    .collect(Collectors.groupingBy(d -> d.get(terms.get("field")), LinkedHashMap::new, Collectors.toList()));
            Map<String, Object> subAggs = (Map<String, Object>) def.getOrDefault("aggs", Map.of());
            List<Map<String, Object>> buckets = new ArrayList<>();
            groups.forEach((key, group) -> {
                Map<String, Object> bucket = new LinkedHashMap<>();
                bucket.put("key", key);
                bucket.put("doc_count", group.size());
                subAggs.forEach((name, subDef) -> bucket.put(name, aggregate(group, (Map<String, Object>) subDef)));
                buckets.add(bucket);
            });
            result.put("buckets", buckets);
        } else if (sum != null) {
            BigDecimal total = BigDecimal.ZERO;
            for (Map<String, Object> doc : docs) {
                Object value = doc.get(sum.get("field"));
                total = value == null ? total : total.add(new BigDecimal(String.valueOf(value)));
            }
            result.put("value", total.doubleValue());
        } else {
            throw new IllegalArgumentException("unsupported aggregation: " + def);
        }
        return result;
    }
}
