/*
 * Runs the backup tool's main method with command-line flags against a database made afresh for
 * each test, then reads the partition names of ccs_rawData from INFORMATION_SCHEMA.PARTITIONS. The
 * setup makes that database through ToolDatabase, which also points the tools at it by a system
 * property, and the teardown clears that property. The expected lists show weekly partitions named
 * pWW_YYYY, always followed by futurePartition as the last one.
 */
package org.galvirio.ccs.localdb.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.localdb.statusdb.utils.StatusdbUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class BackupUtilsTest {

    // Wednesday 2023-11-15, week 46 with either first day of the week.
    private static final String START = "1700049600000";
    private ToolDatabase db;

    @Before
    public void makeRawDataTable() throws Exception {
        db = new ToolDatabase("ccsdb_backup");
        // The session factory is built over the fresh database's settings only to be closed again,
        // so the tests rely on what building it does to that database.
        StatusdbUtils.getSessionFactory(db.settings).close();
    }

    @After
    public void release() {
        ToolDatabase.release();
    }

    private List<String> partitions() throws Exception {
        List<String> names = new ArrayList<>();
        // Ordering by PARTITION_ORDINAL_POSITION makes the list follow the order of the ranges, so
        // the assertions check order as well as names.
        try (Connection c = db.connect(); ResultSet rs = c.createStatement().executeQuery("SELECT PARTITION_NAME FROM INFORMATION_SCHEMA.PARTITIONS"
                + " WHERE TABLE_SCHEMA = 'ccsdb_backup' AND TABLE_NAME = 'ccs_rawData' ORDER BY PARTITION_ORDINAL_POSITION")) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        return names;
    }

    @Test
    public void partitionsAreMadeCreatedAndRemoved() throws Exception {
        BackupUtils.main(new String[]{"-p"});
        assertEquals(Arrays.asList("futurePartition"), partitions());
        // With the start in week 46 and "-fp 2", the expected partitions are the start week plus
        // two more (46, 47, 48), with futurePartition kept last.
        BackupUtils.main(new String[]{"-s", START, "-c", "-fp", "2"});
        assertEquals(Arrays.asList("p46_2023", "p47_2023", "p48_2023", "futurePartition"), partitions());
        BackupUtils.main(new String[]{"-r"});
        assertEquals(Arrays.asList("futurePartition"), partitions());
    }

    @Test
    public void aLateDecemberWeekOneIsNamedForTheNextYear() throws Exception {
        BackupUtils.main(new String[]{"-p"});
        // Tuesday 2014-12-30, in week 1 of 2015 with either first day of the week.
        BackupUtils.main(new String[]{"-s", "1419940800000", "-c", "-fp", "2"});
        // The start falls on 2014-12-30, yet the first name is p01_2015: the year in the name is
        // the year of the week, not of the date.
        assertEquals(Arrays.asList("p01_2015", "p02_2015", "p03_2015", "futurePartition"), partitions());
    }

    @Test
    public void aPartitionWithAnotherNameAborts() throws Exception {
        try (Connection c = db.connect()) {
            // A single partition with a foreign name covers every time value, and the tool must
            // refuse to work on it.
            c.createStatement().execute("ALTER TABLE ccs_rawData PARTITION BY RANGE (time) (PARTITION other VALUES LESS THAN MAXVALUE)");
        }
        try {
            BackupUtils.main(new String[]{"-s", START, "-c"});
            // fail() throws an AssertionError, which the RuntimeException catch does not take, so
            // the test fails if main returns normally.
            fail();
        } catch (RuntimeException e) {
            assertEquals(Arrays.asList("other"), partitions());
        }
    }
}
