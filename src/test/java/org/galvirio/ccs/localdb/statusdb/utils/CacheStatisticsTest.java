/*
 * Checks CacheStatistics, which snapshots a session factory's Hibernate statistics either into a
 * map or as points written to InfluxDB, and which resets the counts after each snapshot; it needs
 * the status database and InfluxDB on localhost:8086.
 */
package org.galvirio.ccs.localdb.statusdb.utils;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.junit.Test;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.localdb.statusdb.model.DataDesc;

import static org.junit.Assert.assertEquals;

public class CacheStatisticsTest {

    /**
     * Runs findDataDesc for agent cachetest and data x and returns how many rows match, so each
     * call loads those entities once more.
     */
    private static int findDataDesc(SessionFactory factory) {
        try (Session sess = factory.openSession()) {
            return sess.getNamedQuery("findDataDesc").setParameter("agentName", "cachetest").setParameter("dataName", "x").list().size();
        }
    }

    @Test
    public void snapshotsIntoTheListAndIntoInfluxDbThenClear() {
        try (SessionFactory factory = StatusdbUtils.getSessionFactory(BootstrapResourceUtils.getBootstrapProperties("statusPersister.properties"));
                InfluxDB influxDb = InfluxDBFactory.connect("http://localhost:8086", "ccs", "ccs")) {
            try (Session sess = factory.openSession()) {
                sess.beginTransaction();
                DataDesc dataDesc = new DataDesc();
                dataDesc.setAgentName("cachetest");
                dataDesc.setDataName("x");
                sess.save(dataDesc);
                sess.getTransaction().commit();
            }
            // The count is read rather than taken as 1, since the table may already hold rows with
            // these names.
            long found = findDataDesc(factory);
            Map<String, Object> list = new CacheStatistics(factory).getStatData().getData();
            assertEquals(found, list.get("statistics/entities/DataDesc/load"));
            // No query here runs findStateBundleDesc, so its hit count is 0.
            assertEquals(0L, list.get("statistics/queries/findStateBundleDesc/hit"));

            // Dropping and recreating leaves an empty database for the snapshot.
            influxDb.query(new Query("DROP DATABASE cachestats_test"));
            influxDb.query(new Query("CREATE DATABASE cachestats_test"));
            influxDb.setDatabase("cachestats_test");
            findDataDesc(factory);
            new CacheStatistics(factory, influxDb);
            QueryResult result = influxDb.query(new Query("SELECT \"load\" FROM db_cached_entities WHERE class_name = 'DataDesc'", "cachestats_test"));
            List<List<Object>> rows = result.getResults().get(0).getSeries().get(0).getValues();
            assertEquals(1, rows.size());
            // Equal to found, not twice it, because the first snapshot reset the counts before
            // this second query; InfluxDB returns the field as a Double.
            assertEquals((double) found, rows.get(0).get(1));

            assertEquals(0L, new CacheStatistics(factory).getStatData().getData().get("statistics/entities/DataDesc/load"));
        }
    }
}
