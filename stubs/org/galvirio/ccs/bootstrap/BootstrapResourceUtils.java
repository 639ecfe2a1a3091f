// Stand-in for the bootstrap library of the maker's framework, which no registry serves: only the
// members this project calls.
package org.galvirio.ccs.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class BootstrapResourceUtils {

    public static Properties getBootstrapSystemProperties() {
        return System.getProperties();
    }

    /**
     * Loads the file of that name from the first directory of the system property
     * org.galvirio.ccs.resource.path (separated by the path separator, a leading ~ is the user's
     * home) that holds it, else from the classpath. Empty if neither has it.
     */
    public static Properties getBootstrapProperties(String fileName) {
        Properties properties = new Properties();
        try {
            for (String dir : System.getProperty("org.galvirio.ccs.resource.path", "").split(File.pathSeparator)) {
                File file = new File(dir.replaceFirst("^~", System.getProperty("user.home")), fileName);
                if (!dir.isEmpty() && file.isFile()) {
                    try (InputStream in = new FileInputStream(file)) {
                        properties.load(in);
                    }
                    return properties;
                }
            }
            try (InputStream in = BootstrapResourceUtils.class.getClassLoader().getResourceAsStream(fileName)) {
                if (in != null) {
                    properties.load(in);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
