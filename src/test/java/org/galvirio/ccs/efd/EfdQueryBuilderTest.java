/*
 * Checks the InfluxQL text EfdQueryBuilder makes from a channel path and a time range: raw
 * selects, binned statistics, tag filters with escaping, and the errors for a missing range or an
 * unknown measurement.
 */
package org.galvirio.ccs.efd;

import org.influxdb.dto.Query;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EfdQueryBuilderTest {

    /**
     * The namespace ns prefixes the measurement, db becomes the query's database, and the range is
     * 1000 to 7000 ms.
     */
    private static EfdQueryBuilder builder(String path) {
        return new EfdQueryBuilder("ns", "db").forPath(path).withTimeRange(1000, 7000);
    }

    @Test
    public void rawQueryFiltersOnTheAgentTag() {
        Query query = builder("chiller1/Chiller/TempStage2Evap").buildQuery();
        assertEquals("select \"TempStage2Evap\" from \"ns.Chiller\" where time >  1000ms  and time < 7000ms and Agent::tag = 'chiller1' ",
                query.getCommand());
        assertEquals("db", query.getDatabase());
    }

    @Test
    public void statQueryGroupsByTheBinWidth() {
        // Three samples over 6000 ms give bins of (7000 - 1000) / 3 = 2000 ms.
        String command = builder("chiller1/Chiller/TempStage2Evap").withSamples(3).buildQuery().getCommand();
        assertTrue(command, command.startsWith("select max(\"TempStage2Evap\") as maxValue, min(\"TempStage2Evap\") as minValue, "
                + "mean(\"TempStage2Evap\") as meanValue, stddev(\"TempStage2Evap\") as stddevValue from \"ns.Chiller\""));
        assertTrue(command, command.endsWith("group by time(2000ms) fill(none)"));
    }

    @Test
    public void namedGroupsBecomeTagFiltersAndTextIsEscaped() {
        // The first element becomes the Agent tag and, for Vacuum, the element before the field
        // becomes the Gauge tag; a single quote becomes \' and a backslash becomes two, and a
        // double quote in the field name is escaped too.
        String command = builder("it's/Vacuum/V\\Q'1/Pre\"ss").buildQuery().getCommand();
        assertTrue(command, command.startsWith("select \"Pre\\\"ss\" from \"ns.Vacuum\""));
        assertTrue(command, command.contains("and Agent::tag = 'it\\'s' "));
        assertTrue(command, command.contains("and Gauge::tag = 'V\\\\Q\\'1' "));
    }

    @Test
    public void missingTimesAndUnknownPathsAreRejected() {
        try {
            new EfdQueryBuilder("ns", "db").forPath("chiller1/Chiller/TempStage2Evap").buildQuery();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Start and End times must be specified.", e.getMessage());
        }
        try {
            // forPath already fails here, and its message shows the path without its agent part.
            builder("chiller1/Nothing/TempStage2Evap");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Could not find a match for path Nothing/TempStage2Evap", e.getMessage());
        }
    }
}
