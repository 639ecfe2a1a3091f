/*
 * Answers GET data with an XML Datas holding one Data per requested channel id. For each id it
 * opens a session, loads the DataDesc, builds the path from agent and data name, and fills rows
 * from raw points or from bins, which the abstract methods supply. Stored bins are read when a
 * statistic of fitting width exists; otherwise the subclass computes bins from raw data. The
 * session factory is built once and shared by all requests.
 */
package org.galvirio.ccs.localdb.statusdb.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.localdb.statusdb.model.DataDesc;
import org.galvirio.ccs.localdb.statusdb.model.RawData;
import org.galvirio.ccs.localdb.statusdb.model.StatData;
import org.galvirio.ccs.localdb.statusdb.model.StatDesc;
import org.galvirio.ccs.localdb.statusdb.utils.StatusdbUtils;

/**
 * Serves the trending data of channels of the status database. Subclasses say where the values
 * come from.
 */
public abstract class DataServer {

    /**
     * Null until the first request; only the synchronized getter reads or sets it.
     */
    private SessionFactory sessionFactory;

    public abstract List<StatDesc> getAvailableStats(long rawId, Session sess);

    /**
     * @return the points of the channel between t1 and t2, or null when there are none.
     */
    public abstract List<RawData> getRawData(String path, long t1, long t2, Session sess);

    protected abstract List<StatEntry> getStatDataFromRaw(String path, long t1, long t2, int nsamples, Session sess);

    public abstract List<StatData> getStatData(StatDesc statDesc, long t1, long t2, Session sess);

    /**
     * Built on the first request, from the file named by the bootstrap system property
     * org.galvirio.ccs.localdb.database.connection.file.
     */
    private synchronized SessionFactory getSessionFactory() {
        // Synchronized, so concurrent first requests build a single factory and later calls get
        // the cached one.
        if (sessionFactory == null) {
            // When the property is unset, statusPersister.properties is read.
            String propertiesFile = BootstrapResourceUtils.getBootstrapSystemProperties().getProperty("org.galvirio.ccs.localdb.database.connection.file", "statusPersister.properties");
            Properties p = BootstrapResourceUtils.getBootstrapProperties(propertiesFile);
            sessionFactory = StatusdbUtils.getSessionFactory(p);
        }
        return sessionFactory;
    }

    /**
     * The trending data of each channel id between t1 and t2 (ms), raw or as n bins. A stored
     * statistic is used when one has a bin width that fits n bins; otherwise the bins are computed
     * from the raw data.
     */
    @GET
    @Path("data")
    @Produces(MediaType.APPLICATION_XML)
    public Datas data(@QueryParam("id") List<Long> ids, @QueryParam("t1") long t1, @QueryParam("t2") long t2,
            @QueryParam("flavor") @DefaultValue("RAW") TrendingDataType flavor, @QueryParam("n") int n) {
        List<Data> dataList = new ArrayList<>();
        for (long id : ids) {
            // Each id gets its own session, closed at the end of its pass, even when a
            // NotFoundException leaves the loop.
            try (Session sess = getSessionFactory().openSession()) {
                DataDesc dataDesc = sess.get(DataDesc.class, id);
                if (dataDesc == null) {
                    // Thrown mid-loop, so one unknown id fails the whole request with a 404 and
                    // the other ids return nothing.
                    throw new NotFoundException("No channel with id " + id);
                }
                String path = dataDesc.getAgentName() + "/" + dataDesc.getDataName();
                List<TrendingData> rows = new ArrayList<>();
                if (flavor == TrendingDataType.RAW) {
                    // A null list from getRawData means no points and leaves rows empty.
                    List<RawData> rawData = getRawData(path, t1, t2, sess);
                    if (rawData != null) {
                        rawData.forEach(r -> rows.add(new TrendingData(r.getTime(), r.getDoubleData())));
                    }
                } else {
                    StatDesc widest = null;
                    for (StatDesc statDesc : getAvailableStats(id, sess)) {
                        // Long division: t1 = 0, t2 = 4000, n = 3 gives a limit of 1333 ms; n of 0
                        // throws ArithmeticException as soon as any statistic is available.
                        if (statDesc.getTimeBinWidth() <= (t2 - t1) / n
                                && (widest == null || statDesc.getTimeBinWidth() > widest.getTimeBinWidth())) {
                            widest = statDesc;
                        }
                    }
                    if (widest != null) {
                        for (StatData s : getStatData(widest, t1, t2, sess)) {
                            double mean = s.getSum() / s.getCount();
                            // Variance is sum2/count minus the squared mean; Math.max lifts a
                            // slightly negative result from rounding to 0 before the square root.
                            double rms = Math.sqrt(Math.max(0, s.getSum2() / s.getCount() - mean * mean));
                            // The bin ends one width after its start, and the derived values go in
                            // as mean, rms, min, max.
                            rows.add(new TrendingData(new StatEntry(s.getBinStart(), s.getBinStart() + widest.getTimeBinWidth(), mean, rms, s.getMin(), s.getMax())));
                        }
                    } else {
                        // No stored width fits, so the subclass builds n bins from raw data.
                        getStatDataFromRaw(path, t1, t2, n, sess).forEach(e -> rows.add(new TrendingData(e)));
                    }
                }
                TrendingResult result = new TrendingResult();
                result.setTrendingDataArray(rows.toArray(new TrendingData[0]));
                dataList.add(new Data(id, path, result));
            }
        }
        Datas datas = new Datas();
        datas.setDataArray(dataList.toArray(new Data[0]));
        return datas;
    }

    /**
     * The statistics of one time bin, from minTime to maxTime.
     */
    public static class StatEntry {

        public final long minTime;
        public final long maxTime;
        public final double mean;
        /**
         * For stored bins this carries the rms derived from the sums.
         */
        public final double stddev;
        public final double min;
        public final double max;

        public StatEntry(long minTime, long maxTime, double mean, double stddev, double min, double max) {
            this.minTime = minTime;
            this.maxTime = maxTime;
            this.mean = mean;
            this.stddev = stddev;
            this.min = min;
            this.max = max;
        }

        @Override
        public String toString() {
            // Prints, for example, [1000-7000 mean=2.0 stddev=0.0 min=1.0 max=3.0].
            return "[" + minTime + "-" + maxTime + " mean=" + mean + " stddev=" + stddev + " min=" + min + " max=" + max + "]";
        }
    }
}
