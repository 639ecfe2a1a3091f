/*
 * Builds an InfluxQL select for one data path over a time window. forPath turns the path into a
 * topic, a field and tag filters by matching it against the Mapping loaded from avro.map. Both
 * forPath and withTimeRange must be called before buildQuery. withSamples switches the query from
 * raw points to max, min, mean and stddev per time window.
 */
package org.galvirio.ccs.efd;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.influxdb.dto.Query;
import org.galvirio.ccs.camera.sal.xml.Mapping;

public class EfdQueryBuilder {

    /**
     * Caches parsed paths for this builder only, so repeated forPath calls on the same builder
     * reuse one wrapper.
     */
    final private Map<String, EfdPathWrapper> pathToWrapperMap = new ConcurrentHashMap<>();
    final private String namespace;
    final private String database;
    final private Mapping map = Mapping.getMapping("avro.map");
    private EfdPathWrapper efdPathWrapper;
    /**
     * The value -1 marks an unset bound, and buildQuery refuses to run until both bounds are set.
     */
    private long startTime = -1;
    private long endTime = -1;
    /**
     * Any value below 1, including this default, selects raw data.
     */
    private int nSamples = -1;

    public EfdQueryBuilder(String namespace, String database) {
        this.namespace = namespace;
        this.database = database;
    }

    public EfdQueryBuilder forPath(String path) {
        efdPathWrapper = pathToWrapperMap.computeIfAbsent(path, (p) -> {
            return new EfdPathWrapper(path);
        });
        return this;
    }

    public EfdPathWrapper getEfdPathWrapper() {
        return efdPathWrapper;
    }

    public EfdQueryBuilder withTimeRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        return this;
    }

    public EfdQueryBuilder withSamples(int nSamples) {
        this.nSamples = nSamples;
        return this;
    }

    public boolean isRawData() {
        return nSamples < 1;
    }

    /**
     * Example: a 600000 ms range with 100 samples gives 6000 ms; integer division drops any
     * remainder, so the windows can fall a little short of the full range.
     */
    public long getTimeWidth() {
        return (endTime - startTime) / nSamples;
    }

    public Query buildQuery() {
        if (startTime == -1 || endTime == -1) {
            throw new RuntimeException("Start and End times must be specified.");
        }
        boolean groupBy = nSamples > 0;

        String queryStr = "select ";

        String field = quoteIdentifier(efdPathWrapper.getField());
        if (groupBy) {
            queryStr += "max(" + field + ") as maxValue, "
                    + "min(" + field + ") as minValue, "
                    + "mean(" + field + ") as meanValue, "
                    + "stddev(" + field + ") as stddevValue";
        } else {
            queryStr += field;
        }
        // Both time bounds are exclusive, and each tag taken from the path becomes an equality
        // filter on its tag value.
        queryStr += " from \"" + efdPathWrapper.getTopicName() + "\" where time >  " + startTime + "ms  and time < " + endTime + "ms";
        queryStr += " ";
        for (String tag : efdPathWrapper.getTags()) {
            queryStr += "and " + tag + "::tag = '" + escapeStringLiteral(efdPathWrapper.getTagValue(tag)) + "' ";
        }
        if (groupBy) {
            // fill(none) leaves out windows that hold no points instead of returning rows with
            // null values.
            queryStr += "group by time(" + getTimeWidth() + "ms) fill(none)";
        }

        return new Query(queryStr, database);
    }

    // Wraps a field name in double quotes so path text can't alter the query.
    private static String quoteIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled a second time.
        return "\"" + identifier.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // Escapes a value placed inside a single quoted InfluxQL string.
    private static String escapeStringLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Same order as quoteIdentifier; for example, it's becomes it\'s inside the quoted value.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Declared as an inner class so that it can read the builder's namespace and map.
     */
    public class EfdPathWrapper {

        final private Map<String, String> tags = new ConcurrentHashMap<>();
        final private String topicName;
        final private String field;

        EfdPathWrapper(String path) {
            // The text before the first slash names the agent and becomes the Agent tag; a path
            // with no slash makes substring throw.
            int firstSlash = path.indexOf("/");
            String agentName = path.substring(0, firstSlash);
            String pathWithoutAgent = path.substring(firstSlash + 1);
            Mapping.Match match = map.match(pathWithoutAgent);
            if (match == null) {
                throw new RuntimeException("Could not find a match for path " + pathWithoutAgent);
            }
            // The topic is the namespace plus the matched pattern name, and the part of the path
            // after the match names the field.
            topicName = namespace + "." + match.getPatternName();
            for (String tag : match.getTagNames()) {
                tags.put(tag, match.getTagValue(tag));
            }
            tags.put("Agent", agentName);
            field = match.getPathAfterMatch(); // The real name for the field.
        }

        public String getNamespace() {
            return namespace;
        }

        public String getTopicName() {
            return topicName;
        }

        public String getField() {
            return field;
        }
        
        public Set<String> getTags() {
            return tags.keySet();
        }
        
        public String getTagValue(String tag) {
            return tags.get(tag);
        }
    }
}
