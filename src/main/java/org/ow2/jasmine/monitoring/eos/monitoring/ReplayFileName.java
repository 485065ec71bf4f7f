package org.ow2.jasmine.monitoring.eos.monitoring;

/**
 * A replay file on the server disk, as the client lists it: a ".csv" file of events.
 */
public class ReplayFileName extends ConfigFile {

    /**
     * Serial version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @return whether the name is the one of a replay file
     */
    public boolean validate() {
        // A null name is refused, and the check is case-sensitive: "run.CSV" fails.
        return getName() != null && getName().endsWith(".csv");
    }
}
