package org.ow2.jasmine.monitoring.eos.monitoring.service;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Keeps the file names that a filter takes: a '*' stands for any run of characters, every other
 * character for itself.
 */
public class NameFilter implements FilenameFilter {

    /**
     * The filter as a regular expression.
     */
    private Pattern pattern;

    /**
     * @param filter the filter, such as "*.xml"
     */
    public NameFilter(String filter) {
        StringBuilder regex = new StringBuilder();
        // The limit -1 keeps empty parts at the ends: "*.xml" gives "" and ".xml", so the regex is
        // ".*" then the quoted ".xml".
        for (String part : filter.split("\\*", -1)) {
            if (regex.length() > 0)
                regex.append(".*");
            regex.append(Pattern.quote(part));
        }
        pattern = Pattern.compile(regex.toString());
    }

    /**
     * @return whether the filter takes the name
     */
    public boolean accept(File dir, String name) {
        // The whole name must match: "run.csv" does not take "run.csv.bak".
        return pattern.matcher(name).matches();
    }
}
