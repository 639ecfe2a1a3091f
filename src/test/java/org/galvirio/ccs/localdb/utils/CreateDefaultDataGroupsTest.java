/*
 * Checks the data-group migration tool against a hand-built schema: rows in ccs_dataDesc, and a
 * ccs_metaDataData table whose foreign key points at ccs_dataDesc. After a successful run it
 * expects one ccs_dataGroup row per dataDesc row with the same id and names, a link table pairing
 * each group id with its dataDesc id, and the foreign key renamed and pointed at ccs_dataGroup. A
 * first run that fails, then two runs that succeed, show the tool can be run again after a failure
 * and after it is done.
 */
package org.galvirio.ccs.localdb.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class CreateDefaultDataGroupsTest {

    @After
    public void release() {
        ToolDatabase.release();
    }

    /**
     * Flattens a result into one string, with a comma between columns and a semicolon after each
     * row: two rows (1,1) and (2,2) give "1,1;2,2;", and no rows give "".
     */
    private static String rows(Statement s, String query) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (ResultSet rs = s.executeQuery(query)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    rows.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "," : ";");
                }
            }
        }
        return rows.toString();
    }

    @Test
    public void oneGroupPerDataDescAndTheForeignKeyMoves() throws Exception {
        // The database is private to this test, and the @After method clears the path that points
        // the tools at it.
        ToolDatabase db = new ToolDatabase("ccsdb_groups");
        try (Connection c = db.connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE ccs_dataDesc (id bigint(20) NOT NULL AUTO_INCREMENT, agentName varchar(255), dataName varchar(255), PRIMARY KEY (id))");
            s.execute("CREATE TABLE ccs_metaDataData (id bigint(20) NOT NULL AUTO_INCREMENT, dataDescId bigint(20), PRIMARY KEY (id),"
                    + " CONSTRAINT ccs_metaDaDa_dataDeId_dataDe_fk FOREIGN KEY (dataDescId) REFERENCES ccs_dataDesc (id))");
            s.execute("INSERT INTO ccs_dataDesc (agentName, dataName) VALUES ('chiller1', 'Chiller/Temp'), ('vac', 'Vacuum/Pressure'), ('vac', 'Vacuum/Pressure')");
            // This row references dataDesc 2, so moving its foreign key only holds if group 2
            // exists, which needs group ids to equal dataDesc ids.
            s.execute("INSERT INTO ccs_metaDataData (dataDescId) VALUES (2)");
            String constraints = "SELECT CONSTRAINT_NAME, REFERENCED_TABLE_NAME FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS"
                    + " WHERE CONSTRAINT_SCHEMA = 'ccsdb_groups' AND TABLE_NAME = 'ccs_metaDataData'";
            // The third row would make a second group of the same name: the run fails, and once the
            // row is gone the next run does the whole migration.
            try {
                CreateDefaultDataGroups.main(new String[0]);
                // fail() throws an AssertionError, not an SQLException, so the catch does not hide
                // a run that returns normally.
                fail();
            } catch (SQLException e) {
                // Removing the duplicate leaves ids 1 and 2, which the assertions below expect as
                // the group ids.
                s.execute("DELETE FROM ccs_dataDesc WHERE id = 3");
            }
            // The second pass runs the tool on a database it has already migrated, and it must
            // leave the same rows and constraint without failing.
            for (int run = 0; run < 2; run++) {
                CreateDefaultDataGroups.main(new String[0]);
                assertEquals("1,chiller1,Chiller/Temp;2,vac,Vacuum/Pressure;", rows(s, "SELECT * FROM ccs_dataGroup ORDER BY id"));
                assertEquals("1,1;2,2;", rows(s, "SELECT * FROM ccs_dataGr_dataDe_b ORDER BY dataGroupId"));
                assertEquals("ccs_metaDaDa_dataDeId_dataGr_fk,ccs_dataGroup;", rows(s, constraints));
            }
        }
    }
}
