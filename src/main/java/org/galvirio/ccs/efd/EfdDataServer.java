/*
 * Serves time-series readings from an InfluxDB store to a plot client through the DataServer REST
 * contract. When the container creates it, init picks a credentials file with
 * resolveCredentialsFile, reads the connection properties from it and opens one InfluxDB client,
 * which is kept in a field. Each data request builds a new EfdQueryBuilder from the stored
 * namespace and database and runs its InfluxQL with millisecond timestamps. The single expected
 * series becomes RawData points, or StatEntry windows when a sample count is given.
 * Stat-descriptor lookups return nothing or are refused, since the store holds only raw points.
 */
package org.galvirio.ccs.efd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;
import javax.servlet.ServletContext;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

import org.hibernate.Session;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Pong;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.localdb.statusdb.model.RawData;
import org.galvirio.ccs.localdb.statusdb.model.StatData;
import org.galvirio.ccs.localdb.statusdb.model.StatDesc;
import org.galvirio.ccs.localdb.statusdb.server.DataServer;

/**
 * Server for returning data from the EFD database to the CSS monitoring console plot utility.
 * Note that this was not written to be a general purpose EFD server as it doesn't seem possible to make 
 * Influx DB fit neatly into the RDB schema. It is tailored to work with CSS.
 *
 */
@Path("/dataserver")
@Singleton
public class EfdDataServer extends DataServer {

    /**
     * Created once by getInfluxDb and reused by every query; getRawData and getStatDataFromRaw
     * read this field directly, so init must have run before they are called.
     */
    private InfluxDB influxDb;
    /**
     * Prefix for topic names and the fallback database; both are set only when getInfluxDb first
     * creates the client.
     */
    private String namespace;
    private String database;
    private static final Logger LOG = Logger.getLogger(EfdDataServer.class.getName());
    
    /**
     * Injected by JAX-RS; it is null for an object built with new, as in main, which sends
     * resolveCredentialsFile to its other choices.
     */
    @Context
    private ServletContext servletContext;

    public EfdDataServer() {
        LOG.info("Created EFD Rest Server");
    }

    /**
     * Runs after field injection, so servletContext is already set when the file name is derived
     * from it; a missing credential makes startup fail here rather than on the first request.
     */
    @PostConstruct
    private void init() {
        getInfluxDb();
    }

    /**
     * Always returns an empty list. There are no stats in EFD, just raw data.
     * @param rawId
     * @param sess
     * @return 
     */
    @Override
    public List<StatDesc> getAvailableStats(long rawId, Session sess) {
        // Collections.EMPTY_LIST is a shared immutable list, so callers cannot add to the result.
        return Collections.EMPTY_LIST;
    }

    /**
     * Connects on the first call only; later calls return the same client without rereading the
     * file.
     */
    private InfluxDB getInfluxDb() {
        if (influxDb == null) {
            String credentialsFile = resolveCredentialsFile();
            LOG.info("EFD Rest Server loading credentials from file: " + credentialsFile);
            Properties credentialsProperties = BootstrapResourceUtils.getBootstrapProperties(credentialsFile);
            String username = credentialsProperties.getProperty("org.galvirio.ccs.efd.username", "");
            String password = credentialsProperties.getProperty("org.galvirio.ccs.efd.password", "");
            String url = credentialsProperties.getProperty("org.galvirio.ccs.efd.url", "");
            namespace = credentialsProperties.getProperty("org.galvirio.ccs.efd.namespace", "");
            // Every lookup defaults to an empty string, so a property that is absent and one set
            // to an empty value are both rejected; only the database property may be left out.
            if (username.isEmpty() || password.isEmpty() || url.isEmpty() || namespace.isEmpty()) {
                throw new RuntimeException("The following properties must be specified in file " + credentialsFile + ": \n"
                        + "org.galvirio.ccs.efd.username\n"
                        + "org.galvirio.ccs.efd.password\n"
                        + "org.galvirio.ccs.efd.url\n"
                        + "org.galvirio.ccs.efd.namespace");

            }
            // Example: with namespace lsst.MTCamera and no database property, queries run against
            // the database lsst.MTCamera, and an empty database value is handled the same way.
            database = credentialsProperties.getProperty("org.galvirio.ccs.efd.database", namespace);
            if (database.isEmpty()) {
                database = namespace;
            }
            influxDb = InfluxDBFactory.connect(url, username, password);
        }
        return influxDb;
    }

    /**
     * Chooses the properties file name in priority order: a non-empty system property, then a name
     * derived from the web context path, then a fixed default.
     */
    private String resolveCredentialsFile() {
        String override = BootstrapResourceUtils.getBootstrapSystemProperties().getProperty("org.galvirio.ccs.efd.database.connection.file");
        if (override != null && !override.isEmpty()) {
            return override;
        }
        if (servletContext != null) {
            String contextPath = servletContext.getContextPath();
            if (contextPath != null && !contextPath.isEmpty()) {
                // Example: the context path /efd-rest becomes efd and then
                // efdCredentials.properties, while /camera has no -rest suffix to strip and gives
                // cameraCredentials.properties.
                String name = contextPath.replaceFirst("^/", "");
                if (name.endsWith("-rest")) {
                    name = name.substring(0, name.length() - "-rest".length());
                }
                return name + "Credentials.properties";
            }
        }
        // Reached outside a servlet container or at the root context, whose path is empty.
        return "efdCredentials.properties";
    }

    /**
     * Returns the non-null values of the path's field strictly between t1 and t2 as RawData; the
     * result stays null rather than empty when no result carries a series.
     */
    @Override
    public List<RawData> getRawData(String path, long t1, long t2, Session sess) {
        EfdQueryBuilder queryBuilder = new EfdQueryBuilder(namespace, database);
        queryBuilder = queryBuilder.forPath(path).withTimeRange(t1, t2);
        Query query = queryBuilder.buildQuery();
        QueryResult queryResult = influxDb.query(query, TimeUnit.MILLISECONDS);
        // One select statement yields one result, so a second result means the query text produced
        // more than expected.
        if (queryResult.getResults().size() > 1) {
            throw new RuntimeException("Got more results than expected: " + queryResult.getResults().size() + " for query " + query.getCommand());
        }
        List<RawData> dataList = null;
        for (QueryResult.Result r : queryResult.getResults()) {
            // A result without series means no points matched the time range and the tag filters.
            if (r.getSeries() == null) {
                continue;
            }
            // Rows from several series would be merged into one list, so more than one series is
            // treated as an error.
            if (r.getSeries().size() > 1) {
                throw new RuntimeException("Got more series than expected: " + r.getSeries().size() + " for query " + query.getCommand());
            }
            for (QueryResult.Series s : r.getSeries()) {
                for (String column : s.getColumns()) {
                    // We are guaranteed to ask for only one column, but it will go by the name of whatever field in the
                    // avro object we used. 
                    if (column.equals("time")) {
                        continue;
                    }
                    // If several non-time columns came back, only the conversion of the last one
                    // is kept.
                    dataList = convertSeriesToRawData(s, column);
                }
            }
        }

        return dataList;
    }

    /**
     * Lets InfluxDB reduce the range to nsamples windows of max, min, mean and stddev instead of
     * fetching every raw point; when nothing matches, the immutable empty list is returned.
     */
    @Override
    protected List<DataServer.StatEntry> getStatDataFromRaw(String path, long t1, long t2, int nsamples, Session sess) {
        EfdQueryBuilder queryBuilder = new EfdQueryBuilder(namespace, database);
        queryBuilder = queryBuilder.forPath(path).withTimeRange(t1, t2).withSamples(nsamples);
        Query query = queryBuilder.buildQuery();

        QueryResult queryResult = influxDb.query(query, TimeUnit.MILLISECONDS);
        if (queryResult.getResults().size() > 1) {
            throw new RuntimeException("Got more results than expected: " + queryResult.getResults().size() + " for query " + query.getCommand());
        }
        List<DataServer.StatEntry> dataList = Collections.EMPTY_LIST;
        for (QueryResult.Result r : queryResult.getResults()) {
            if (r.getSeries() == null) {
                continue;
            }
            if (r.getSeries().size() > 1) {
                throw new RuntimeException("Got more series than expected: " + r.getSeries().size() + " for query " + query.getCommand());
            }
            for (QueryResult.Series s : r.getSeries()) {
                for (String column : s.getColumns()) {
                    // The column is not used here: the conversion reads the four aliased columns
                    // written by buildQuery, and the width passed is the same one used in the
                    // group by clause, so each entry spans one window.
                    dataList = convertSeriesToStatData(s, queryBuilder.getTimeWidth());
                }
            }
        }

        return dataList;
    }

    @Override
    public List<StatData> getStatData(StatDesc statDesc, long t1, long t2, Session sess) {
        throw new UnsupportedOperationException("Stat data queries are not supported for the EFD Database");
    }

    /**
     * Looks up the time and value positions once, then pairs them row by row; rows whose value is
     * null are dropped, so the list can be shorter than the series.
     */
    public static List<RawData> convertSeriesToRawData(QueryResult.Series series, String column) {
        List<RawData> r = new ArrayList<>();
        int timeIndex = series.getColumns().indexOf("time");
        int dataIndex = series.getColumns().indexOf(column);
        for (List<Object> dataList : series.getValues()) {
            Object time = dataList.get(timeIndex);
            Object data = dataList.get(dataIndex);
            if (data == null) {
                continue;
            }
            RawData rawData = new RawData();

            // Numbers come back as Doubles, including the time.
            rawData.setTime(((Double) time).longValue());
            rawData.setDoubleData(((Double) data).doubleValue());
            r.add(rawData);
        }
        return r;
    }

    /**
     * Each grouped row becomes a StatEntry running from the window start to timeWidth later; a row
     * missing max, min or mean is skipped, while a missing stddev is stored as 0.
     */
    public static List<DataServer.StatEntry> convertSeriesToStatData(QueryResult.Series series, long timeWidth) {
        List<DataServer.StatEntry> r = new ArrayList<>();
        int timeIndex = series.getColumns().indexOf("time");
        int maxValueIndex = series.getColumns().indexOf("maxValue");
        int minValueIndex = series.getColumns().indexOf("minValue");
        int meanValueIndex = series.getColumns().indexOf("meanValue");
        int stddevValueIndex = series.getColumns().indexOf("stddevValue");
        for (List<Object> dataList : series.getValues()) {
            Object time = dataList.get(timeIndex);
            Object maxValue = dataList.get(maxValueIndex);
            if (maxValue == null) {
                continue;
            }
            Object minValue = dataList.get(minValueIndex);
            if (minValue == null) {
                continue;
            }
            Object meanValue = dataList.get(meanValueIndex);
            if (meanValue == null) {
                continue;
            }
            Object stddevValue = dataList.get(stddevValueIndex);
            double stddev = 0;
            if (stddevValue != null) {
                stddev = ((Double) stddevValue).doubleValue();
            }
            // Numbers come back as Doubles, including the time.
            long minTime = ((Double) time).longValue();
            // Example: a window at 1743005901693 with a width of 6000 gives the span 1743005901693
            // to 1743005907693.
            long maxTime = minTime + timeWidth;
            DataServer.StatEntry statEntry = new DataServer.StatEntry(
                    minTime, //min timestamp
                    maxTime, //max timestamp
                    ((Double) meanValue).doubleValue(), //mean value
                    stddev, //standard deviation from mean
                    ((Double) minValue).doubleValue(),
                    ((Double) maxValue).doubleValue());
            r.add(statEntry);
        }
        return r;
    }

    /**
     * Hand test that pings the server, prints one query for a fixed path and runs the same
     * conversions as the REST methods.
     */
    public static void main(String[] args) throws Exception {
        String additionalResourceDirectories = "~/ccs/etc";
        System.setProperty("org.galvirio.ccs.resource.path", additionalResourceDirectories);
        EfdDataServer dataServer = new EfdDataServer();
        // Called directly because @PostConstruct does not run for an object built with new, so
        // influxDb would otherwise stay null.
        InfluxDB influxDb = dataServer.getInfluxDb();
        Pong p = influxDb.ping();
        System.out.println(p);
        try {
            EfdQueryBuilder queryBuilder = new EfdQueryBuilder("lsst.MTCamera", "lsst.MTCamera");
            // Example: this range is 600000 ms, so 100 samples give 6000 ms windows and a stat
            // query rather than a raw one.
            queryBuilder = queryBuilder.forPath("chiller1/Chiller/TempStage2Evap").withTimeRange(1743005901693L, 1743006501693L).withSamples(100);
            Query query = queryBuilder.buildQuery();
            System.out.println(query.getCommand() + " " + query.getDatabase());
            QueryResult queryResult = influxDb.query(query, TimeUnit.MILLISECONDS);
            for (QueryResult.Result r : queryResult.getResults()) {
                for (QueryResult.Series s : r.getSeries()) {
                    // Reformats the text of the series to print one row per line without brackets.
                    System.out.println("**** " + s.toString().replaceAll("], ", "]\n").replaceAll("values=", "").replace("[", "").replace("]", ""));
                    // Follows the same split as the REST methods: a sample count below 1 means raw
                    // points, otherwise grouped stats.
                    if (queryBuilder.isRawData()) {
                        for (String column : s.getColumns()) {
                            // We are guaranteed to ask for only one column, but it will go by the name of whatever field in the
                            // avro object we used. 
                            if (column.equals("time")) {
                                continue;
                            }
                            List<RawData> data = convertSeriesToRawData(s, column);
                            System.out.println(data);
                        }
                    } else {
                        List<DataServer.StatEntry> dataList = convertSeriesToStatData(s, queryBuilder.getTimeWidth());
                        System.out.println("Got " + dataList.size() + " statistical entries");
                        System.out.println(dataList);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Closes the client on every path, including after an exception.
            influxDb.close();
        }
        System.exit(0);
    }
}
