package org.ow2.jasmine.monitoring.eos.monitoring;

import java.io.Serializable;

/**
 * A serie of a dashboard, sent by the client: the values of one MBean attribute on one server.
 */
public class Serie implements Serializable {

    /**
     * Serial version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Name of the serie.
     */
    private String name;

    /**
     * Server the values come from.
     */
    private String server;

    /**
     * ObjectName pattern of the MBeans.
     */
    private String mbean;

    /**
     * MBean attribute.
     */
    private String attribute;

    /**
     * @return the name of the serie
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name of the serie
     */
    public void setName(String name) {
        // No setter checks its value; each field stays null until set.
        this.name = name;
    }

    /**
     * @return the server
     */
    public String getServer() {
        return server;
    }

    /**
     * @param server the server
     */
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * @return the ObjectName pattern of the MBeans
     */
    public String getMbean() {
        return mbean;
    }

    /**
     * @param mbean the ObjectName pattern of the MBeans
     */
    public void setMbean(String mbean) {
        // Kept as text and not parsed here, so a malformed pattern is not caught by this class. A
        // pattern such as "java.lang:*" covers every MBean of that domain.
        this.mbean = mbean;
    }

    /**
     * @return the MBean attribute
     */
    public String getAttribute() {
        return attribute;
    }

    /**
     * @param attribute the MBean attribute
     */
    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }
}
