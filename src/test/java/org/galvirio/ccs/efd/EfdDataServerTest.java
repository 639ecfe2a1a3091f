/*
 * Checks how EfdDataServer turns InfluxDB query series into raw points and stat bins, and that
 * running its main class as a separate process ends with a nonzero exit code when its channel has
 * no data; that last test needs InfluxDB on localhost:8086.
 */
package org.galvirio.ccs.efd;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.junit.Test;
import org.galvirio.ccs.localdb.statusdb.model.RawData;
import org.galvirio.ccs.localdb.statusdb.server.DataServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class EfdDataServerTest {

    /**
     * Builds a series whose values are the given rows, each listing its values in the same order
     * as the columns.
     */
    private static QueryResult.Series series(List<String> columns, List<Object>... rows) {
        QueryResult.Series series = new QueryResult.Series();
        series.setColumns(columns);
        series.setValues(Arrays.asList(rows));
        return series;
    }

    @Test
    public void rawRowsWithoutValueAreSkipped() {
        // The time 1000.7 comes back as 1000, so the fraction is dropped, and the row whose value
        // is null is left out.
        List<RawData> data = EfdDataServer.convertSeriesToRawData(series(Arrays.asList("time", "temp"),
                Arrays.asList(1000.7, 1.5), Arrays.asList(2000.0, null)), "temp");
        assertEquals(1, data.size());
        assertEquals(1000, data.get(0).getTime());
        assertEquals(1.5, data.get(0).getDoubleData(), 0);
    }

    @Test
    public void statRowsNeedMaxMinAndMeanButNotStddev() {
        // Of the four rows only the first has max, min and mean all set; its null stddev becomes
        // 0, and with the bin width 6000 its end is 1000 + 6000 = 7000.
        List<DataServer.StatEntry> data = EfdDataServer.convertSeriesToStatData(
                series(Arrays.asList("time", "maxValue", "minValue", "meanValue", "stddevValue"),
                        Arrays.asList(1000.0, 3.0, 1.0, 2.0, null),
                        Arrays.asList(7000.0, null, 1.0, 2.0, 0.5),
                        Arrays.asList(13000.0, 3.0, null, 2.0, 0.5),
                        Arrays.asList(19000.0, 3.0, 1.0, null, 0.5)), 6000);
        assertEquals(1, data.size());
        assertEquals(1000, data.get(0).minTime);
        assertEquals(7000, data.get(0).maxTime);
        assertEquals(0, data.get(0).stddev, 0);
        assertEquals(2.0, data.get(0).mean, 0);
    }

    @Test
    public void theManualCheckExitsWithAFailureWhenItFails() throws Exception {
        // With no point of its channel in its window the check finds no series and fails.
        try (InfluxDB influxDb = InfluxDBFactory.connect("http://localhost:8086", "ccs", "ccs")) {
            influxDb.query(new Query("CREATE DATABASE \"lsst.MTCamera\""));
            influxDb.query(new Query("DELETE FROM \"lsst.MTCamera.Chiller\" WHERE time >= 1743005901693ms AND time <= 1743006501693ms", "lsst.MTCamera"));
        }
        // Runs EfdDataServer's main in a fresh JVM on this test's class path, sharing this
        // process's standard streams.
        Process check = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), EfdDataServer.class.getName()).inheritIO().start();
        assertNotEquals(0, check.waitFor());
    }
}
