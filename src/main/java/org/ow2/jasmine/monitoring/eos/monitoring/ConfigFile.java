package org.ow2.jasmine.monitoring.eos.monitoring;

import java.io.Serializable;
import java.util.Date;

/**
 * A file on the server disk, as the client lists it: a configuration file of the Monitoring
 * Server.
 */
public class ConfigFile implements Serializable {

    /**
     * Serial version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Directory that holds the file.
     */
    private String directory;

    /**
     * Name of the file in its directory.
     */
    private String name;

    /**
     * Size in bytes.
     */
    private long size;

    /**
     * Last modification date.
     */
    private Date date;

    /**
     * File separator of the server, to rebuild the full path.
     */
    private String separator;

    /**
     * @return the directory that holds the file
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * @param directory the directory that holds the file
     */
    public void setDirectory(String directory) {
        // No setter checks its value; until set, the strings and the date are null and the size is
        // 0.
        this.directory = directory;
    }

    /**
     * @return the name of the file
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name of the file
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the size in bytes
     */
    public long getSize() {
        // An empty file and a size never set both give 0.
        return size;
    }

    /**
     * @param size the size in bytes
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * @return the last modification date
     */
    public Date getDate() {
        // The stored Date itself is returned, not a copy.
        return date;
    }

    /**
     * @param date the last modification date
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * @return the file separator of the server
     */
    public String getSeparator() {
        // With the directory and the name it gives the full path: "/base/monitoring", "/" and
        // "a.xml" make "/base/monitoring/a.xml".
        return separator;
    }

    /**
     * @param separator the file separator of the server
     */
    public void setSeparator(String separator) {
        this.separator = separator;
    }
}
