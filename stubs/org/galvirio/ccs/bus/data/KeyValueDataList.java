// Stand-in for the maker's message bus data class, which no registry serves: only the members this
// project calls, with the pairs kept in insertion order.
package org.galvirio.ccs.bus.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyValueDataList {

    private final Map<String, Object> data = new LinkedHashMap<>();

    /**
     * Nothing here reads the list's name back, so it is not kept.
     */
    public KeyValueDataList(String name) {
    }

    public void addData(String key, Object value) {
        data.put(key, value);
    }

    public Map<String, Object> getData() {
        return data;
    }
}
