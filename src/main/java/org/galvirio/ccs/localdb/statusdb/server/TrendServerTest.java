/*
 * Runs an integration test of the trending REST server against a file-based HSQLDB database
 * through Hibernate, with a Jersey client calling the dataserver endpoints over HTTP on port 8080.
 * initClass runs once before any test and fills the shared static state: the client resource, a
 * map of channels by id, and the time range covered by RawData rows. The test checks state and
 * state-change counts, runs the agent-state migration, then checks that the same state events come
 * back and that the migrated table is empty.
 */
package org.galvirio.ccs.localdb.statusdb.server;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.localdb.statusdb.common.LocaldbTestTemplate;
import org.galvirio.ccs.localdb.statusdb.trendServer.RestServer;
import org.galvirio.ccs.localdb.statusdb.utils.StatusdbUtils;
import org.galvirio.ccs.localdb.utils.MigrateAgentStates;

import static org.junit.Assert.assertEquals;

public class TrendServerTest extends LocaldbTestTemplate {

    private static Map<Long, DataChannel> channels;
    private static WebResource serv;
    private static long tstart;
    private static long tstop;

    @BeforeClass
    public static void initClass() {
        p.setProperty("hibernate.dialect", "org.hibernate.dialect.HSQLDialect");
        p.setProperty("hibernate.connection.driver_class", "org.hsqldb.jdbcDriver");
        // The database lives in a file under target/test-classes, and the update schema mode keeps
        // its existing tables and rows, so the expected counts below depend on data already stored
        // there.
        p.setProperty("hibernate.connection.url", "jdbc:hsqldb:file:target/test-classes/testtrendserverdb");
        p.setProperty("hibernate.connection.username", "root");
        p.setProperty("hibernate.connection.password", "");
        p.setProperty("hibernate.hbm2ddl.auto", "update");
        sessionFactory = StatusdbUtils.getSessionFactory(p);

        // create server
        RestServer rs = new RestServer(8080);
        rs.start();
        ClientConfig clientConfig = new DefaultClientConfig();
        Client client = Client.create(clientConfig);
        String restFullUrl = "http://localhost:8080/rest/data";
        // Later calls append their own path segments to this dataserver base resource.
        serv = client.resource(restFullUrl).path("dataserver");
        WebResource.Builder wr = serv.path("listchannels").accept(new String[]{"application/xml"});
        DataChannel.DataChannelList cl = wr.get(DataChannel.DataChannelList.class);
        // Collectors.toMap throws IllegalStateException if two channels share an id.
        channels = cl.list.stream()
                .collect(Collectors.toMap(DataChannel::getId, c -> c));

        Session sess = sessionFactory.openSession();
        // The casts and unboxing expect RawData to have at least one row; on an empty table both
        // aggregates are null and unboxing fails.
        Object[] minMax = (Object[]) sess.createQuery("select min(rd.time), max(rd.time) from RawData rd").uniqueResult();
        tstart = (Long) minMax[0];
        tstop = (Long) minMax[1];
        System.out.println("tstart : " + tstart + "; tstop : " + tstop);
        sess.close();
    }

    @Test
    public void testGetStateChanges() throws Exception {
        List<StateInfo> states = serv.path("liststates/trendingSub").accept(MediaType.APPLICATION_XML).get(StateInfo.StateInfoList.class).stateInfoList;
        assertEquals(6, states.size());

        // This widens the query window by 10000 time units on each side, so changes at the first
        // or last RawData time fall inside t1..t2.
        int margin = 10000;
        WebResource wrAll = serv.path("statechanges/trendingSub")
                .queryParam("t1", String.valueOf(tstart - margin))
                .queryParam("t2", String.valueOf(tstop + margin));
        List<StateChange> allStateChanges = wrAll.accept(MediaType.APPLICATION_XML).get(StateChange.StateChangesList.class).list;
        assertEquals(8, allStateChanges.size());

        // queryParam returns a new resource, so wrAll keeps only t1 and t2 and is reused unchanged
        // after the migration.
        WebResource wrOne = wrAll.queryParam("state", "org.galvirio.ccs.bus.states.PhaseState");
        List<StateChange> phaseStateChanges = wrOne.accept(MediaType.APPLICATION_XML).get(StateChange.StateChangesList.class).list;
        assertEquals(5, phaseStateChanges.size());

        // This sends two state parameters, PhaseState and the publisher's inner State. The
        // expected count of 8 equals the unfiltered count.
        WebResource wrTwo = wrOne.queryParam("state", "org.galvirio.ccs.localdb.statusdb.TrendingPublisherAgent$State");
        List<StateChange> innerStateChanges = wrTwo.accept(MediaType.APPLICATION_XML).get(StateChange.StateChangesList.class).list;
        assertEquals(8, innerStateChanges.size());

        // test the migration utils
        MigrateAgentStates.main(null);

        // same results will be retrieved after the migration
        List<StateChange> listAfterMigration = wrAll.accept(MediaType.APPLICATION_XML).get(StateChange.StateChangesList.class).list;
        // Lists are compared index by index, so the server must return changes in the same order
        // before and after the migration.
        for (int i = 0; i < allStateChanges.size(); ++i) {
            List<StateEvent> beforeStateEvents = allStateChanges.get(i).getStateEvents();
            List<StateEvent> afterStateEvents = listAfterMigration.get(i).getStateEvents();
            assertEquals(beforeStateEvents.size(), afterStateEvents.size());
            for (int j = 0; j < beforeStateEvents.size(); ++j) {
                StateEvent bSE = beforeStateEvents.get(j);
                StateEvent aSE = afterStateEvents.get(j);
                assertEquals(bSE.componentName, aSE.componentName);
                assertEquals(bSE.name, aSE.name);
                assertEquals(bSE.value, aSE.value);
            }
        }

        Session sess = sessionFactory.openSession();
        try {
            // The native count query is read as a BigInteger, and zero rows means the migration
            // left nothing in this table.
            int toMigrate = ((BigInteger) sess.createSQLQuery("select count(*) from ccs_agentSt_innerStDe_b").uniqueResult()).intValue();
            assertEquals(0, toMigrate);
        } finally {
            sess.close();
        }
    }
}
