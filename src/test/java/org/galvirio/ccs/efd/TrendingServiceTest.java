/*
 * Runs the webapp in an embedded Jetty server against a local InfluxDB and the status database,
 * calls its data endpoint over HTTP and checks the XML. Setup writes three Chiller points and two
 * Vacuum points to InfluxDB, stores two channels through Hibernate, and serves src/main/webapp at
 * /efd-rest on a free port. One test reads raw and binned data of both channels; the other shows
 * that one unknown id fails the request.
 */
package org.galvirio.ccs.efd;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.localdb.statusdb.model.DataDesc;
import org.galvirio.ccs.localdb.statusdb.utils.StatusdbUtils;

import static org.junit.Assert.assertEquals;

/**
 * The webapp as web.xml joins it, on the shipped settings, with channels and points of its own.
 */
public class TrendingServiceTest {

    /**
     * A base time in ms; every point written lies between 500 and 3000 ms after it.
     */
    private static final long T0 = 1_000_000_000_000L;
    private static Server server;
    private static long chillerId;
    private static long vacuumId;

    @BeforeClass
    public static void start() throws Exception {
        try (InfluxDB influxDb = InfluxDBFactory.connect("http://localhost:8086", "ccs", "ccs")) {
            influxDb.query(new Query("CREATE DATABASE \"lsst.MTCamera\""));
            influxDb.setDatabase("lsst.MTCamera");
            // Chiller points at T0 + 1000, 2000 and 3000 ms with the values 1, 2 and 3, all tagged
            // Agent trendtest.
            for (int i = 1; i <= 3; i++) {
                influxDb.write(Point.measurement("lsst.MTCamera.Chiller").time(T0 + 1000 * i, TimeUnit.MILLISECONDS)
                        .tag("Agent", "trendtest").addField("TempStage2Evap", (double) i).build());
            }
            // Two Vacuum points share the field but differ in their Gauge tag, so the reply shows
            // which gauge the channel path selects.
            influxDb.write(Point.measurement("lsst.MTCamera.Vacuum").time(T0 + 500, TimeUnit.MILLISECONDS)
                    .tag("Agent", "trendtest").tag("Gauge", "VQM1").addField("Pressure", 1e-6).build());
            influxDb.write(Point.measurement("lsst.MTCamera.Vacuum").time(T0 + 700, TimeUnit.MILLISECONDS)
                    .tag("Agent", "trendtest").tag("Gauge", "VQM2").addField("Pressure", 5.0).build());
        }
        // A factory of its own, closed once setup ends; the webapp builds its own factory.
        try (SessionFactory factory = StatusdbUtils.getSessionFactory(BootstrapResourceUtils.getBootstrapProperties("statusPersister.properties"));
                Session sess = factory.openSession()) {
            sess.beginTransaction();
            // save returns the identity value the database assigned, which the requests then use
            // as channel ids.
            chillerId = (Long) sess.save(channel("Chiller/TempStage2Evap"));
            vacuumId = (Long) sess.save(channel("Vacuum/VQM1/Pressure"));
            sess.getTransaction().commit();
        }
        // Port 0 lets the system choose a free port, which get reads back from the connector.
        server = new Server(new InetSocketAddress("localhost", 0));
        server.setHandler(new WebAppContext("src/main/webapp", "/efd-rest"));
        server.start();
    }

    private static DataDesc channel(String dataName) {
        DataDesc dataDesc = new DataDesc();
        dataDesc.setAgentName("trendtest");
        dataDesc.setDataName(dataName);
        return dataDesc;
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpURLConnection get(String query) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        return (HttpURLConnection) new URL("http://localhost:" + port + "/efd-rest/dataserver/data?" + query).openConnection();
    }

    private static String eval(Document doc, String xpath) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
    }

    /**
     * Fails the test on any status but 200, then parses the reply.
     */
    private static Document data(String query) throws Exception {
        HttpURLConnection c = get(query);
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    @Test
    public void rawAndStatDataOfTwoChannels() throws Exception {
        String ids = "id=" + chillerId + "&id=" + vacuumId;
        Document raw = data(ids + "&t1=" + T0 + "&t2=" + (T0 + 3000));
        String chiller = "/datas/data[@id=" + chillerId + "]";
        String vacuum = "/datas/data[@id=" + vacuumId + "]";
        assertEquals("trendtest/Chiller/TempStage2Evap", eval(raw, chiller + "/@path"));
        // Both bounds are strict: the point at T0 + 3000 is left out.
        assertEquals("2", eval(raw, "count(" + chiller + "/trendingresult/trendingdata)"));
        assertEquals("" + (T0 + 2000), eval(raw, chiller + "/trendingresult/trendingdata[2]/@time"));
        assertEquals("2.0", eval(raw, chiller + "/trendingresult/trendingdata[2]/@value"));
        // The Gauge tag picks VQM1 out of the two gauges.
        assertEquals("1", eval(raw, "count(" + vacuum + "/trendingresult/trendingdata)"));
        assertEquals("1.0E-6", eval(raw, vacuum + "/trendingresult/trendingdata/@value"));

        // With n = 2 over 4000 ms the limit is 2000 ms. No StatDesc is stored for these channels,
        // so bins come from raw data: the second bin, T0 + 2000 to T0 + 4000, holds 2 and 3,
        // giving a mean of 2.5, a min of 2 and a max of 3.
        Document stat = data(ids + "&t1=" + T0 + "&t2=" + (T0 + 4000) + "&flavor=STAT&n=2");
        String bin = chiller + "/trendingresult/trendingdata[2]";
        assertEquals("2", eval(stat, "count(" + chiller + "/trendingresult/trendingdata)"));
        assertEquals("" + (T0 + 2000), eval(stat, bin + "/@time"));
        assertEquals("" + (T0 + 4000), eval(stat, bin + "/@tmax"));
        assertEquals("2.5", eval(stat, bin + "/@value"));
        assertEquals("2.0", eval(stat, bin + "/@min"));
        assertEquals("3.0", eval(stat, bin + "/@max"));
        // The single VQM1 point gives the vacuum channel one bin.
        assertEquals("1", eval(stat, "count(" + vacuum + "/trendingresult/trendingdata)"));
    }

    @Test
    public void unknownChannelIsNotFound() throws Exception {
        // The first id exists and the second is taken to be unused, yet the whole request answers
        // 404.
        assertEquals(404, get("id=" + chillerId + "&id=" + (vacuumId + 1000) + "&t1=0&t2=1").getResponseCode());
    }
}
