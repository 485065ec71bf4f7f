package org.ow2.jasmine.event.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * A notification stored by the monitoring processes, as the client shows it.
 */
public class JasmineEventNotification implements Serializable {

    /**
     * Serial version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Date of the notification.
     */
    private Date date;

    /**
     * Level of the notification.
     */
    private String level;

    /**
     * Text of the notification.
     */
    private String message;

    /**
     * @param date date of the notification
     * @param level level of the notification
     * @param message text of the notification
     */
    public JasmineEventNotification(Date date, String level, String message) {
        // No argument is checked: a null date, level or message is kept and handed back as is.
        this.date = date;
        this.level = level;
        this.message = message;
    }

    /**
     * @return the date of the notification
     */
    public Date getDate() {
        // The stored Date itself is returned, not a copy, so changing it changes this
        // notification.
        return date;
    }

    /**
     * @return the level of the notification
     */
    public String getLevel() {
        return level;
    }

    /**
     * @return the text of the notification
     */
    public String getMessage() {
        return message;
    }
}
