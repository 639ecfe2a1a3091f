package org.galvirio.ccs.localdb.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;

/**
 * A database of its own for a test of a command-line tool, beside the one the shipped settings
 * name, and the settings file that points the tools at it.
 */
class ToolDatabase {

    final Properties settings = BootstrapResourceUtils.getBootstrapProperties("statusPersister.properties");

    /**
     * Makes the database anew and points the tools at it.
     */
    ToolDatabase(String name) throws SQLException, IOException {
        try (Connection c = connect()) {
            c.createStatement().execute("DROP DATABASE IF EXISTS " + name);
            c.createStatement().execute("CREATE DATABASE " + name);
        }
        settings.setProperty("hibernate.connection.url", settings.getProperty("hibernate.connection.url").replaceFirst("/[^/]*$", "/" + name));
        Path dir = Files.createTempDirectory("tooldb");
        try (OutputStream out = new FileOutputStream(dir.resolve("statusPersister.properties").toFile())) {
            settings.store(out, null);
        }
        System.setProperty("org.galvirio.ccs.resource.path", dir.toString());
    }

    Connection connect() throws SQLException {
        return DriverManager.getConnection(settings.getProperty("hibernate.connection.url"),
                settings.getProperty("hibernate.connection.username"), settings.getProperty("hibernate.connection.password"));
    }

    static void release() {
        System.clearProperty("org.galvirio.ccs.resource.path");
    }
}
