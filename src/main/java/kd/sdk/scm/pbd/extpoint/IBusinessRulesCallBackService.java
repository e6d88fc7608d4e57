package kd.sdk.scm.pbd.extpoint;

import java.util.List;
import java.util.Map;

/**
 * Callback plug-in of a business-rule scheme: reshapes the rows of one entry of the standard object.
 */
public interface IBusinessRulesCallBackService {

    /**
     * Its answer replaces the row in the list, so a null answer leaves a null row.
     */
    Map<String, Object> analysis(Map<String, Object> entryRow);

    /** The entry key whose rows adapterByResult hands to analysis; none by default. */
    default String setEntryName() {
        return null;
    }

    /** Analysis runs on each row of the entry that setEntryName() names, each row replaced by its answer. */
    @SuppressWarnings("unchecked")
    default Object adapterByResult(Object standardResult) {
        // A result that is not a map, or that has no list under the entry name, is returned
        // unchanged.
        Object rows = standardResult instanceof Map ? ((Map<String, Object>) standardResult).get(setEntryName()) : null;
        if (rows instanceof List) {
            List<Object> list = (List<Object>) rows;
            // Rows are replaced in place, so the list must allow set. Rows that are not maps are
            // left as they are.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof Map) {
                    list.set(i, analysis((Map<String, Object>) list.get(i)));
                }
            }
        }
        return standardResult;
    }
}
