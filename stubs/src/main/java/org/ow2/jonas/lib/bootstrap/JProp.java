package org.ow2.jonas.lib.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the server's settings: the properties file &lt;jonas.base&gt;/conf/&lt;name&gt;, where
 * jonas.base is the system property of that name.
 */
public class JProp {

    /**
     * The settings read, empty when the file is missing.
     */
    private Properties properties = new Properties();

    /**
     * Returns the server's base folder.
     * @return the system property jonas.base
     */
    public static String getJonasBase() {
        return System.getProperty("jonas.base");
    }

    /**
     * Reads the properties file of the given name when it exists.
     * @param name the file name under &lt;jonas.base&gt;/conf
     * @return the settings
     */
    public static JProp getInstance(String name) {
        JProp prop = new JProp();
        File file = new File(getJonasBase() + File.separator + "conf" + File.separator + name);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                prop.properties.load(in);
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot read " + file, ex);
            }
        }
        return prop;
    }

    /**
     * Returns a setting.
     * @param key the setting name
     * @return its value, or null when it is not set
     */
    public String getValue(String key) {
        return properties.getProperty(key);
    }

    /**
     * Returns a comma-separated setting, each part trimmed.
     * @param key the setting name
     * @return its parts, or null when it is not set
     */
    public String[] getValueAsArray(String key) {
        String value = getValue(key);
        return value == null ? null : value.trim().split("\\s*,\\s*");
    }
}
