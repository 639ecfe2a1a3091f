/*
 * Migrates the schema named by the JDBC URL so that each ccs_dataDesc row gets its own data group.
 * It creates ccs_dataGroup and the join table ccs_dataGr_dataDe_b and copies every dataDesc into a
 * group that has it as the only member. It then repoints the foreign key on
 * ccs_metaDataData.dataDescId from ccs_dataDesc to ccs_dataGroup. A null URL property fails at the
 * split below, before any connection is made.
 */
package org.galvirio.ccs.localdb.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.utilities.logging.Logger;

public class CreateDefaultDataGroups {

    private static final Logger log = Logger.getLogger("org.galvirio.ccs.localdb");

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws SQLException {
        String propertiesFile = BootstrapResourceUtils.getBootstrapSystemProperties().getProperty("org.galvirio.ccs.localdb.database.connection.file", "statusPersister.properties");
        Properties p = BootstrapResourceUtils.getBootstrapProperties(propertiesFile);
        String url = p.getProperty("hibernate.connection.url");
        String username = p.getProperty("hibernate.connection.username");
        String password = p.getProperty("hibernate.connection.password");
        String[] connSplit = url.split("/");
        String schemaName = connSplit[connSplit.length - 1];

        try (Connection connection = DriverManager.getConnection(url, username, password)) {

            connection.setSchema(schemaName);
            PreparedStatement ps = connection.prepareStatement("SELECT * from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA=? and TABLE_NAME='ccs_dataGroup';");
            ps.setString(1, schemaName);
            ResultSet rs = ps.executeQuery();
            // The presence of ccs_dataGroup marks the migration as done, so a rerun does nothing.
            // If a later step fails, the steps already done are undone, so a rerun starts over.
            if (!rs.next()) {
                log.info("creating a data group for each dataDesc");
                // Set once the old foreign key is gone, so the catch re-adds it only when this run
                // removed it.
                boolean oldKeyDropped = false;
                try {
                    connection.prepareStatement("CREATE TABLE `ccs_dataGroup` ( "
                            + "`id` bigint(20) NOT NULL AUTO_INCREMENT,"
                            + "`agentName` varchar(255) DEFAULT NULL,"
                            + "`groupName` varchar(255) DEFAULT NULL,"
                            + "PRIMARY KEY (`id`),"
                            + "UNIQUE KEY `ccs_dataGr_agentNa_groupNa_u` (`agentName`,`groupName`))").execute();
                    connection.prepareStatement("CREATE TABLE `ccs_dataGr_dataDe_b` (\n"
                            + "  `dataGroupId` bigint(20) NOT NULL,\n"
                            + "  `membersId` bigint(20) NOT NULL,\n"
                            + "  PRIMARY KEY (`dataGroupId`,`membersId`),\n"
                            + "  KEY `ccs_dataGrDe_membersId_dataDe_fk` (`membersId`),\n"
                            + "  CONSTRAINT `ccs_dataGrDe_dataGrId_dataGr_fk` FOREIGN KEY (`dataGroupId`) REFERENCES `ccs_dataGroup` (`id`),\n"
                            + "  CONSTRAINT `ccs_dataGrDe_membersId_dataDe_fk` FOREIGN KEY (`membersId`) REFERENCES `ccs_dataDesc` (`id`)\n"
                            + ")").execute();
                    connection.prepareStatement("alter table ccs_metaDataData drop foreign key ccs_metaDaDa_dataDeId_dataDe_fk").execute();
                    oldKeyDropped = true;
                    // Each group reuses its dataDesc's id and takes dataName as groupName. Two
                    // dataDesc rows with the same agentName and dataName would break the unique
                    // key and send the run into the catch.
                    connection.prepareStatement("insert into ccs_dataGroup(id, agentName, groupName) select id, agentName, dataName from ccs_dataDesc").execute();
                    connection.prepareStatement("insert into ccs_dataGr_dataDe_b (dataGroupId,membersId) select id, id from ccs_dataDesc").execute();
                    // Because group ids equal dataDesc ids, the existing dataDescId values in
                    // ccs_metaDataData already point at matching groups when this key is added.
                    connection.prepareStatement("alter table ccs_metaDataData add constraint ccs_metaDaDa_dataDeId_dataGr_fk foreign key (dataDescId) references ccs_dataGroup(id)").execute();
                } catch (SQLException e) {
                    // MySQL commits each CREATE and ALTER on its own, so undoing means dropping
                    // what was made. IF EXISTS covers a failure before either table existed, and
                    // the join table is listed first because its foreign key references
                    // ccs_dataGroup.
                    connection.prepareStatement("drop table if exists ccs_dataGr_dataDe_b, ccs_dataGroup").execute();
                    if (oldKeyDropped) {
                        connection.prepareStatement("alter table ccs_metaDataData add constraint ccs_metaDaDa_dataDeId_dataDe_fk foreign key (dataDescId) references ccs_dataDesc(id)").execute();
                    }
                    // The original error is rethrown so main fails; if a cleanup statement fails
                    // itself, its exception propagates instead.
                    throw e;
                }
            }
            System.out.println("done");
        }
    }
}
