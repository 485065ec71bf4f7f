package org.ow2.jasmine.monitoring.eos.monitoring;

import java.io.Serializable;
import java.util.Date;

/**
 * A value of a serie at a date, as the client draws it.
 */
public class EventData implements Serializable {

    /**
     * Serial version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Name of the serie.
     */
    private String serie;

    /**
     * Date of the value.
     */
    private Date date;

    /**
     * The value.
     */
    private String value;

    /**
     * @param serie name of the serie
     * @param date date of the value
     * @param value the value
     */
    public EventData(String serie, Date date, String value) {
        // Nothing is checked, and the value stays text whatever the attribute's type; it is not
        // parsed here.
        this.serie = serie;
        this.date = date;
        this.value = value;
    }

    /**
     * @return the name of the serie
     */
    public String getSerie() {
        return serie;
    }

    /**
     * @return the date of the value
     */
    public Date getDate() {
        // The stored Date itself is returned, not a copy.
        return date;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }
}
