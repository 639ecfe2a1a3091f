/*
 * Takes one snapshot of Hibernate's runtime statistics for a session factory and either writes it
 * to InfluxDB as points or stores it as path-keyed values in a KeyValueDataList. All the work runs
 * in the constructor, in a fixed order: the listed named queries, second-level cache regions,
 * entities, natural-id regions, then session-wide totals. Each section takes the InfluxDB branch
 * when a client was passed and the key-value branch otherwise. The factory's counters are cleared
 * at the end, so the next snapshot covers only activity since this one.
 */
package org.galvirio.ccs.localdb.statusdb.utils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.stat.CacheRegionStatistics;
import org.hibernate.stat.EntityStatistics;
import org.hibernate.stat.QueryStatistics;
import org.hibernate.stat.SecondLevelCacheStatistics;
import org.hibernate.stat.Statistics;
import org.influxdb.InfluxDB;
import org.influxdb.dto.Point;
import org.galvirio.ccs.bus.data.KeyValueDataList;

/**
 * An instance is filled once, in its constructor; nothing refreshes it afterwards, so a new
 * instance is needed for each snapshot.
 */
public class CacheStatistics {

    private static final Logger LOG = Logger.getLogger(CacheStatistics.class.getName());

    /**
     * Receives entries only when no InfluxDB client is given. Every key is a slash-separated path
     * starting with "statistics/".
     */
    private final KeyValueDataList dataList = new KeyValueDataList("statistics");

    /**
     * Each entry is passed to getNamedQuery, so it must name a query registered with the factory;
     * a lookup that throws ends the constructor before the clear.
     */
    private static final String[] NAMED_QUERIES = new String[]{
        "findAlertDesc",
        "findInnerStateDesc",
        "findDataDesc",
        "findStatData",
        "findStatDesc",
        "findDataGroup",
        "findStateBundleDesc"
    };

    /**
     * With no InfluxDB client, every section goes to the key-value list, which getStatData then
     * returns.
     */
    public CacheStatistics(SessionFactory fac) {
        this(fac, null);
    }
    
    /**
     * The same Statistics object is read by every section and cleared at the end, so values from
     * one instance come from one counting period.
     */
    public CacheStatistics(SessionFactory fac, InfluxDB influxDb) {
        Statistics stats = fac.getStatistics();
        // The session is used only to turn query names into query strings; try-with-resources
        // closes it even when a step throws.
        try( Session sess = fac.openSession() ) {
            for (String query : NAMED_QUERIES) {
                // Query statistics are looked up by query text, not by name, so each name is first
                // resolved to its query string.
                QueryStatistics queryStats = stats.getQueryStatistics(sess.getNamedQuery(query).getQueryString());                
                if (influxDb != null) {
                    // The timestamp is read again for every point, so points from one snapshot can
                    // differ by a few milliseconds.
                    Point.Builder namedQueriesPointBuilder = Point.measurement("db_named_queries")
                            .time(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                    namedQueriesPointBuilder = namedQueriesPointBuilder.addField("cache_hit", queryStats.getCacheHitCount())
                                                                       .addField("cache_miss", queryStats.getCacheMissCount())
                                                                       .addField("cache_put", queryStats.getCachePutCount())
                                                                       .addField("exec_time_avg", queryStats.getExecutionAvgTime())
                                                                       .addField("exec_time_max", queryStats.getExecutionMaxTime())
                                                                       .addField("exec_time_min", queryStats.getExecutionMinTime())
                                                                       .addField("exec_count", queryStats.getExecutionCount())
                                                                       .addField("exec_row_count", queryStats.getExecutionRowCount());
                    // The query_name tag keeps the seven points of this measurement apart.
                    Point point = namedQueriesPointBuilder.tag("query_name", query).build();                                                                                                                            
                    influxDb.write(point);
                } else {                
                    // For example, "findDataDesc" gives keys such as
                    // "statistics/queries/findDataDesc/hit". Only four of the eight values sent to
                    // InfluxDB are stored here; the max, min and count values are not.
                    String queryPath = "statistics/queries/" + query + "/";
                    dataList.addData(queryPath + "hit", queryStats.getCacheHitCount());
                    dataList.addData(queryPath + "miss", queryStats.getCacheMissCount());
                    dataList.addData(queryPath + "put", queryStats.getCachePutCount());
                    dataList.addData(queryPath + "avgExec", queryStats.getExecutionAvgTime());
                }
            }

            for (String slcName : stats.getSecondLevelCacheRegionNames()) {
                // Only cache regions under the org.galvirio.ccs prefix are reported.
                if (slcName.startsWith("org.galvirio.ccs")) {                    
                    // Looked up again by the full region name; the short name is used only for
                    // keys and tags.
                    SecondLevelCacheStatistics slcStats = stats.getSecondLevelCacheStatistics(slcName);
                    // Keeps the text after the last dot, e.g. "org.galvirio.ccs.a.DataDesc" becomes
                    // "DataDesc". Names that share that last part produce the same keys and tags.
                    String shortName = slcName.substring(slcName.lastIndexOf(".") + 1);                    
                    if (influxDb != null) {
                        Point.Builder secondLevelCachePointBuilder = Point.measurement("db_second_level_cache")
                                                                          .time(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                        // The in-memory element count is not sent to InfluxDB, but it is stored in
                        // the key-value branch below.
                        secondLevelCachePointBuilder = secondLevelCachePointBuilder.addField("cache_hit", slcStats.getHitCount())
                                                                                   .addField("cache_miss", slcStats.getMissCount())
                                                                                   .addField("cache_put", slcStats.getPutCount());
                        Point point = secondLevelCachePointBuilder.tag("class_name", shortName).build();
                        influxDb.write(point);
                    } else {
                        String slcPath = "statistics/slc/" + shortName + "/";
                        dataList.addData(slcPath + "count", slcStats.getElementCountInMemory());
                        dataList.addData(slcPath + "hit", slcStats.getHitCount());
                        dataList.addData(slcPath + "miss", slcStats.getMissCount());
                        dataList.addData(slcPath + "put", slcStats.getPutCount());
                    }                    
                }
            }

            // Only entity names under the org.galvirio.ccs prefix are reported, as with cache
            // regions.
            for (String entityName : stats.getEntityNames()) {
                if (entityName.startsWith("org.galvirio.ccs")) {
                    
                    // The same last-dot shortening as for cache regions, with the same chance that
                    // two entities share keys and tags.
                    String shortName = entityName.substring(entityName.lastIndexOf(".") + 1);                                        
                    EntityStatistics entityStats = stats.getEntityStatistics(entityName);
                    
                    if (influxDb != null) {
                        Point.Builder cachedEntitiesPointBuilder = Point.measurement("db_cached_entities")
                                                                        .time(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                        cachedEntitiesPointBuilder = cachedEntitiesPointBuilder.addField("delete", entityStats.getDeleteCount())
                                                                               .addField("fetch", entityStats.getFetchCount())
                                                                               .addField("insert", entityStats.getInsertCount())
                                                                               .addField("load", entityStats.getLoadCount())
                                                                               .addField("failure", entityStats.getOptimisticFailureCount())
                                                                               .addField("update", entityStats.getUpdateCount());
                        Point point = cachedEntitiesPointBuilder.tag("class_name", shortName).build();    
                        influxDb.write(point);
                    } else {
                        // Only load and fetch counts are kept here; deletes, inserts, updates and
                        // optimistic failures go only to InfluxDB.
                        String entitiesPath = "statistics/entities/" + shortName + "/";                    
                        dataList.addData(entitiesPath + "load", entityStats.getLoadCount());
                        dataList.addData(entitiesPath + "fetch", entityStats.getFetchCount());
                    }
                }
            }
            
            // Natural-id statistics are kept by cache region, and only the list of all regions holds
            // the natural-id ones. That list is null when second-level caching is off.
            Set<String> regionNames = ((SessionFactoryImplementor) fac).getCache().getCacheRegionNames();
            // The null case becomes an empty loop, so no natural-id entries are produced and the
            // session section still runs.
            for (String regionName : regionNames == null ? Collections.<String>emptySet() : regionNames) {
                // Both the prefix and the "##NaturalId" suffix must match, so ordinary entity and
                // collection regions are skipped here.
                if (regionName.startsWith("org.galvirio.ccs") && regionName.endsWith("##NaturalId")) {

                    // For example, "org.galvirio.ccs.a.DataDesc##NaturalId" becomes "DataDesc".
                    String shortName = regionName.substring(regionName.lastIndexOf(".") + 1)
                                                 .replace("##NaturalId","");
                    // Natural-id regions are read as domain-data region statistics, not with the
                    // older second-level cache lookup used above.
                    CacheRegionStatistics natIdStats = stats.getDomainDataRegionStatistics(regionName);
                    
                    if (influxDb != null) {
                        Point.Builder naturalIdPointBuilder = Point.measurement("db_natural_id")
                                                                   .time(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                        naturalIdPointBuilder = naturalIdPointBuilder.addField("hit", natIdStats.getHitCount())
                                                                     .addField("miss", natIdStats.getMissCount())
                                                                     .addField("put", natIdStats.getPutCount())
                                                                     .addField("count_mem", natIdStats.getElementCountInMemory());
                        // Because the suffix is removed, the tag equals the entity's short name,
                        // so natural-id points line up with the entity points for the same class.
                        Point point = naturalIdPointBuilder.tag("class_name", shortName).build();                                                                                                                                       
                        influxDb.write(point);
                    }  else {
                        String entitiesPath = "statistics/naturalId/" + shortName + "/";
                        dataList.addData(entitiesPath + "hit", natIdStats.getHitCount());
                        dataList.addData(entitiesPath + "miss", natIdStats.getMissCount());
                        dataList.addData(entitiesPath + "put", natIdStats.getPutCount());
                        dataList.addData(entitiesPath + "count", natIdStats.getElementCountInMemory());
                    }                    
                }
            }
            
            // Session totals cover the whole factory, so the InfluxDB branch writes a single point
            // with no tag.
            if (influxDb != null) {
                Point.Builder sessionPointBuilder = Point.measurement("db_session")
                                                         .time(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                sessionPointBuilder = sessionPointBuilder.addField("connect", stats.getConnectCount())
                                                         .addField("flush", stats.getFlushCount())
                                                         .addField("sess_open", stats.getSessionOpenCount())
                                                         .addField("sess_close", stats.getSessionCloseCount())
                                                         .addField("transact", stats.getTransactionCount())
                                                         .addField("transact_success", stats.getSuccessfulTransactionCount());
                // Unlike the other measurements, this point has no tag.
                Point point = sessionPointBuilder.build();                                                                         
                influxDb.write(point);
            } else {
                // Unlike the other sections, these keys are fixed and hold the counter's name,
                // e.g. "connectCount", rather than a short value name.
                dataList.addData("statistics/sessionStats/connectCount", stats.getConnectCount());
                dataList.addData("statistics/sessionStats/flushCount", stats.getFlushCount());
                dataList.addData("statistics/sessionStats/sessionOpenCount", stats.getSessionOpenCount());
                dataList.addData("statistics/sessionStats/sessionCloseCount", stats.getSessionCloseCount());
                dataList.addData("statistics/sessionStats/transactionCount", stats.getTransactionCount());
                dataList.addData("statistics/sessionStats/successfulTransactionCount", stats.getSuccessfulTransactionCount());
            }

            // Clearing resets every counter on the shared Statistics object, so any other reader
            // of this factory's statistics also restarts from zero. If an earlier step throws,
            // this line is skipped and the counts keep growing.
            stats.clear();                        
        }

    }

    /**
     * Returns the field itself, not a copy, so changes made by a caller are seen by anyone else
     * holding it.
     */
    public KeyValueDataList getStatData() {
        return dataList;
    }
    
}
