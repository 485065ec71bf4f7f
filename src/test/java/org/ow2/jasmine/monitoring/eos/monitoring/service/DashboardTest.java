/*
 * Checks the monitoring service's dashboards against an H2 database. Each test starts a fresh
 * service through MonitoringServiceTest.start, which deletes and rebuilds a jonas_base under
 * target/test; start(name) then creates the schema, and store writes rows for the service to find.
 * Live tests sleep about two seconds so the service has time to pick rows up. results and notifs
 * flatten the returned beans into short strings for the assertions. Both replay tests expect the
 * same four values from EVENTS, one reading them from a file and one from table rows.
 */
package org.ow2.jasmine.monitoring.eos.monitoring.service;

import static org.junit.Assert.assertEquals;
import static org.ow2.jasmine.monitoring.eos.monitoring.service.MonitoringServiceTest.assertRefused;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.ow2.jasmine.event.beans.JasmineEventNotification;
import org.ow2.jasmine.monitoring.eos.monitoring.EventData;
import org.ow2.jasmine.monitoring.eos.monitoring.Serie;

/**
 * Dashboards, live monitoring, notifications and replays, with an H2 monitoring database.
 */
public class DashboardTest {

    /**
     * Events of two series and of others, around the period from 10:00:00 to 10:00:05.
     */
    static final String[] EVENTS = {
        "2026/01/01 09:00:00;srv2;java.lang:type=Memory;HeapMemoryUsage;older, other server",
        "2026/01/01 09:59:59;srv1;java.lang:type=Memory;HeapMemoryUsage;before",
        "2026/01/01 10:00:00;srv1;java.lang:type=Memory;HeapMemoryUsage;a",
        "2026/01/01 10:00:01;srv1;java.lang:type=Threading;ThreadCount;b",
        "2026/01/01 10:00:02;srv1;java.lang:type=Memory;ThreadCount;c",
        "2026/01/01 10:00:03;srv1;other:type=Threading;ThreadCount;other mbean",
        "2026/01/01 10:00:04;srv1;java.lang:type=Memory;NonHeapMemoryUsage;other attribute",
        "2026/01/01 10:00:05;srv1;java.lang:type=Memory;HeapMemoryUsage;f",
        "2026/01/01 10:00:06;srv1;java.lang:type=Memory;HeapMemoryUsage;after",
    };

    /**
     * Date format of the replay files.
     */
    static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * URL of the running test's database.
     */
    String url;

    /**
     * Starts the service with a new monitoring database made from the schema file.
     */
    MonitoringService start(String name) throws Exception {
        // The H2 file database lives under the test's own folder, which
        // MonitoringServiceTest.start deletes first, so each test begins with no tables and no
        // rows.
        url = "jdbc:h2:" + new java.io.File("target/test/" + name + "/db/monitoring").getAbsolutePath();
        // The properties file is written before the service starts, so the service can read the
        // database url when it starts.
        MonitoringService service = MonitoringServiceTest.start(name, "conf/jasmine-monitoring.properties",
                "jasmine.monitoring.database.url=" + url + "\njasmine.monitoring.database.user=sa\n");
        try (Connection cnx = DriverManager.getConnection(url, "sa", null)) {
            // The schema is created only after the service starts, so every test calls the
            // service's database methods after start returns.
            cnx.createStatement().execute("RUNSCRIPT FROM 'classpath:/monitoring-database.sql'");
        }
        return service;
    }

    /**
     * Stores a row in a table of the monitoring database.
     */
    void store(String table, Date date, String... values) throws Exception {
        try (Connection cnx = DriverManager.getConnection(url, "sa", null)) {
            // One placeholder for the date plus one per value: with four values this gives "VALUES
            // (?, ?, ?, ?, ?)", so the table's columns must be the date first, then the values in
            // order.
            PreparedStatement st = cnx.prepareStatement("INSERT INTO " + table + " VALUES (?"
                    + ", ?".repeat(values.length) + ")");
            // JDBC parameters count from 1: the date takes 1 and values[index] takes index + 2.
            st.setTimestamp(1, new Timestamp(date.getTime()));
            for (int index = 0; index < values.length; index++)
                st.setString(index + 2, values[index]);
            st.executeUpdate();
        }
    }

    /**
     * @return the series "heap" and "threads" of server srv1
     */
    static List<Serie> series() {
        List<Serie> series = new ArrayList<Serie>();
        // "threads" uses the pattern "java.lang:*", so ThreadCount on either type=Threading or
        // type=Memory belongs to it, while "heap" needs its exact ObjectName.
        String[][] fields = {{"heap", "java.lang:type=Memory", "HeapMemoryUsage"}, {"threads", "java.lang:*", "ThreadCount"}};
        for (String[] field : fields) {
            Serie serie = new Serie();
            serie.setName(field[0]);
            serie.setServer("srv1");
            serie.setMbean(field[1]);
            serie.setAttribute(field[2]);
            series.add(serie);
        }
        return series;
    }

    /**
     * @return each result as serie=value
     */
    static String results(List<EventData> results) {
        List<String> values = new ArrayList<String>();
        for (EventData data : results)
            values.add(data.getSerie() + "=" + data.getValue());
        // List.toString gives forms such as "[heap=1, threads=4]", which the assertions compare
        // against.
        return values.toString();
    }

    /**
     * @return each notification as level:message
     */
    static String notifs(List<JasmineEventNotification> notifs) {
        List<String> values = new ArrayList<String>();
        for (JasmineEventNotification notif : notifs)
            values.add(notif.getLevel() + ":" + notif.getMessage());
        return values.toString();
    }

    /**
     * Dashboards job 1: ids count from 1; an unknown id is refused.
     */
    @Test
    public void createsAndRemovesDashboards() throws Exception {
        MonitoringService service = start("dashboards");
        assertEquals(1, service.createDashboard(series(), false));
        assertEquals(2, service.createDashboard(series(), true));
        service.removeDashboard(1);
        // Removing id 1 a second time is refused just like an unknown id.
        assertRefused("Bad dashboard id: 1", () -> service.removeDashboard(1));
        assertRefused("Bad dashboard id: 7", () -> service.getAllResults(7));
    }

    /**
     * Dashboards job 2: stored rows arrive for their series until the monitoring stops.
     */
    @Test
    public void liveMonitoringGivesStoredEventsOfTheSeries() throws Exception {
        MonitoringService service = start("live");
        int id = service.createDashboard(series(), false);
        service.startMonitoring(id);
        // The second start must not make events arrive twice, as the single "heap=1" checked below
        // shows.
        service.startMonitoring(id);
        // Rows are dated just after now, so they are newer than the moment the monitoring started.
        long now = System.currentTimeMillis();
        store("monitoring_event", new Date(now + 10), "srv1", "java.lang:type=Memory", "HeapMemoryUsage", "1");
        // Dropped, because it comes from srv2.
        store("monitoring_event", new Date(now + 20), "srv2", "java.lang:type=Memory", "HeapMemoryUsage", "2");
        // Dropped, because its attribute belongs to neither series.
        store("monitoring_event", new Date(now + 30), "srv1", "java.lang:type=Memory", "Other", "3");
        // Kept as "threads", because type=Threading matches the pattern java.lang:*.
        store("monitoring_event", new Date(now + 40), "srv1", "java.lang:type=Threading", "ThreadCount", "4");
        Thread.sleep(2500);
        assertEquals("[heap=1, threads=4]", results(service.getAllResults(id)));
        // A second read is empty, so each read hands over the pending results and clears them.
        assertEquals("[]", results(service.getAllResults(id)));
        service.stopMonitoring(id);
        store("monitoring_event", new Date(), "srv1", "java.lang:type=Memory", "HeapMemoryUsage", "5");
        Thread.sleep(1500);
        // Nothing arrives for a row stored after stopMonitoring.
        assertEquals("[]", results(service.getAllResults(id)));
    }

    /**
     * Dashboards job 3: notifications arrive only for a dashboard created with them.
     */
    @Test
    public void notificationsArriveForDashboardsThatHaveThem() throws Exception {
        MonitoringService service = start("notifs");
        int with = service.createDashboard(series(), true);
        int without = service.createDashboard(series(), false);
        service.startMonitoring(with);
        service.startMonitoring(without);
        store("monitoring_notification", new Date(System.currentTimeMillis() + 10), "WARNING", "heap high");
        Thread.sleep(2500);
        assertEquals("[WARNING:heap high]", notifs(service.getAllNotifs(with)));
        // The same notification is not delivered to the dashboard created with false.
        assertEquals("[]", notifs(service.getAllNotifs(without)));
    }

    /**
     * A call that needs the database is refused when no url is set.
     */
    @Test
    public void refusesWithoutDatabaseUrl() throws Exception {
        // No properties file is written, so no database url is set.
        MonitoringService service = MonitoringServiceTest.start("nodb");
        int id = service.createDashboard(series(), false);
        assertRefused("No monitoring database: jasmine.monitoring.database.url is not set",
                () -> service.startMonitoring(id));
    }

    /**
     * Replays job 1: the period's events of the series, in file order; a missing file throws.
     */
    @Test
    public void fileReplayGivesThePeriodsEventsOfTheSeries() throws Exception {
        MonitoringService service = MonitoringServiceTest.start("filereplay", "replay/run.csv",
                "date;server;mbean;attribute;value\n" + String.join("\n", EVENTS) + "\n");
        int id = service.createDashboard(series(), false);
        service.startFileReplay(id, MonitoringServiceTest.base + "/replay/run.csv",
                FORMAT.parse("2026/01/01 10:00:00"), FORMAT.parse("2026/01/01 10:00:05"));
        // Tracing EVENTS: the 09:00:00 and 09:59:59 rows fall before the period, 10:00:00 gives
        // heap=a, 10:00:01 (Threading) and 10:00:02 (Memory) give threads=b and threads=c,
        // 10:00:03 has another MBean domain, 10:00:04 another attribute, and 10:00:05 gives
        // heap=f. Both bounds are therefore inclusive, and 10:00:06 falls outside.
        assertEquals("[heap=a, threads=b, threads=c, heap=f]", results(service.getAllResults(id)));
        // The expected message is the missing path followed by the reason that opening the file
        // reported.
        assertRefused(MonitoringServiceTest.base + "/replay/none.csv (No such file or directory)",
                () -> service.startFileReplay(id, MonitoringServiceTest.base + "/replay/none.csv", new Date(0), new Date()));
    }

    /**
     * Replays jobs 2 and 3: the period's stored events and notifications; the oldest event of the
     * series.
     */
    @Test
    public void databaseReplayAndLimits() throws Exception {
        MonitoringService service = start("dbreplay");
        int id = service.createDashboard(series(), true);
        // With no stored event, the limit is 0.
        assertEquals(0, service.getDatabaseLimits(id));
        for (String line : EVENTS) {
            String[] fields = line.split(";");
            // Fields 1 to 4 are server, mbean, attribute and value; no value in EVENTS contains
            // ';', so every line splits into exactly five fields.
            store("monitoring_event", FORMAT.parse(fields[0]), Arrays.copyOfRange(fields, 1, 5));
        }
        // Inside the period, because 10:00:05 is its inclusive end.
        store("monitoring_notification", FORMAT.parse("2026/01/01 10:00:05"), "ERROR", "in");
        store("monitoring_notification", FORMAT.parse("2026/01/01 10:00:06"), "ERROR", "out");
        service.startDatabaseReplay(id, FORMAT.parse("2026/01/01 10:00:00"), FORMAT.parse("2026/01/01 10:00:05"));
        assertEquals("[heap=a, threads=b, threads=c, heap=f]", results(service.getAllResults(id)));
        assertEquals("[ERROR:in]", notifs(service.getAllNotifs(id)));
        // The 09:00:00 row comes from srv2, so the oldest event of the series is srv1's at
        // 09:59:59, returned in epoch milliseconds.
        assertEquals(FORMAT.parse("2026/01/01 09:59:59").getTime(), service.getDatabaseLimits(id));
    }
}
