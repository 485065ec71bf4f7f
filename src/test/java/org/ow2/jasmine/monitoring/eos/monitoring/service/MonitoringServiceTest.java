package org.ow2.jasmine.monitoring.eos.monitoring.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.ow2.jasmine.monitoring.eos.monitoring.ConfigFile;
import org.ow2.kerneos.core.KerneosHost;

/**
 * Configuration files, replay listing and upload, through the service as the platform starts it.
 */
public class MonitoringServiceTest {

    /**
     * The jonas_base of the running test.
     */
    static File base;

    /**
     * The port of the running test's upload URL.
     */
    static int port;

    /**
     * Starts the service on a new jonas_base under target/, with its own java.io.tmpdir.
     * @param name the test's folder
     * @param files the path and content of each file that the jonas_base holds before the start
     */
    static MonitoringService start(String name, String... files) throws Exception {
        base = new File("target/test/" + name).getAbsoluteFile();
        if (base.exists())
            try (var paths = Files.walk(base.toPath())) {
                // Reversed order puts "x/a/f" before "x/a", so each folder is empty when its turn
                // comes.
                paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        for (int index = 0; index < files.length; index += 2)
            write(files[index], files[index + 1]);
        new File(base, "tmp").mkdirs();
        // These are JVM-wide and are read by JProp and the upload servlet, so tests that set them
        // cannot run side by side.
        System.setProperty("jonas.base", base.getPath());
        System.setProperty("java.io.tmpdir", base + "/tmp");
        // Port 0 asks the system for a free port; the socket closes so Jetty can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        return KerneosHost.start(port);
    }

    /**
     * Writes a file under the jonas_base.
     */
    static File write(String path, String content) throws Exception {
        File file = new File(base, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    /**
     * @return the directory and name of each file, sorted
     */
    static TreeSet<String> names(List<? extends ConfigFile> files) {
        TreeSet<String> names = new TreeSet<String>();
        for (ConfigFile file : files)
            names.add(new File(file.getDirectory()).getName() + "/" + file.getName());
        return names;
    }

    /**
     * POSTs a body to the upload URL.
     * @return the HTTP status
     */
    static int post(String contentType, String body) throws Exception {
        HttpURLConnection cnx = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                + "/MonitoringUploadServlet").openConnection();
        cnx.setDoOutput(true);
        cnx.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = cnx.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection gives the status here even for 400; reading the body with
        // getInputStream would throw instead.
        return cnx.getResponseCode();
    }

    /**
     * Asserts that a call is refused with the given message.
     */
    static void assertRefused(String message, Call call) {
        try {
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // is not refused fails the test.
            call.run();
            fail("refused expected: " + message);
        } catch (Exception ex) {
            assertEquals(message, ex.getMessage());
        }
    }

    /**
     * A call that may throw.
     */
    interface Call {
        /**
         * Makes the call.
         */
        void run() throws Exception;
    }

    /**
     * Job 1: the folders of the properties file are used, and the upload URL answers.
     */
    @Test
    public void startUsesConfiguredFolders() throws Exception {
        MonitoringService service = start("configured", "conf/jasmine-monitoring.properties",
                "jasmine.monitoring.configdir = configs\njasmine.monitoring.replaydir = replays , more\n",
                "configs/a.xml", "<monitor/>\n");
        // Written after the start: the lists read the disk at each call. b.xml stays out, since
        // configdir replaces the monitoring folder.
        write("monitoring/b.xml", "<monitor/>\n");
        write("replays/r.csv", "");
        write("more/m.csv", "");
        // Left out too: replaydir replaces the default folder.
        write("monitoring/d.csv", "");
        assertEquals("[configs/a.xml]", names(service.getConfigFiles()).toString());
        assertEquals("[more/m.csv, replays/r.csv]", names(service.getReplayFilenames("*", "")).toString());
        assertEquals(400, post("text/plain", "not a file"));
    }

    /**
     * Job 1: without a properties file, jonas_base/monitoring holds both kinds of files.
     */
    @Test
    public void startTakesDefaultsWithoutProperties() throws Exception {
        MonitoringService service = start("defaults");
        write("monitoring/b.xml", "<monitor/>\n");
        write("monitoring/d.csv", "");
        assertEquals("[monitoring/b.xml]", names(service.getConfigFiles()).toString());
        assertEquals("[monitoring/d.csv]", names(service.getReplayFilenames("*.csv", "")).toString());
    }

    /**
     * Job 2: an uploaded file lands in EoS.temp under its bare name.
     */
    @Test
    public void uploadSavesIntoEosTemp() throws Exception {
        MonitoringService service = start("upload");
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\\\data\\\\run.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\n2026/01/01 10:00:00;s;m:type=a;x;1\r\n--XyZ--\r\n";
        // The backslash path in filename is cut down to run.csv.
        assertEquals(200, post("multipart/form-data; boundary=XyZ", body));
        assertEquals("[EoS.temp/run.csv]", names(service.getReplayFilenames("", "/any/path/run.csv")).toString());
        // The CRLF before the closing boundary belongs to the boundary, so the file has no line
        // end.
        assertEquals("2026/01/01 10:00:00;s;m:type=a;x;1",
                Files.readString(new File(base, "tmp/EoS.temp/run.csv").toPath()));
    }

    /**
     * Jobs 3 and 4: only .xml files with a "&lt;monitor" line are listed and loaded from that line on;
     * files outside the configuration folders are refused.
     */
    @Test
    public void listsAndLoadsConfigFiles() throws Exception {
        MonitoringService service = start("load");
        // Only the lines from "<monitor" on are loaded, with line ends turned into line.separator.
        write("monitoring/a.xml", "<?xml version=\"1.0\"?>\n<!-- c -->\n<monitor x=\"1\">\n</monitor>\n");
        write("monitoring/b.xml", "<other/>\n");
        // Left out: the name must end in ".xml".
        write("monitoring/c.xml.bak", "<monitor/>\n");
        write("conf/outside.xml", "<monitor/>\n");
        assertEquals("[monitoring/a.xml]", names(service.getConfigFiles()).toString());
        String eol = System.getProperty("line.separator");
        assertEquals("<monitor x=\"1\">" + eol + "</monitor>" + eol, service.loadConfigFile("monitoring/a.xml"));
        assertRefused("Impossible to locate the file: conf/outside.xml",
                () -> service.loadConfigFile("conf/outside.xml"));
        // An absolute path inside the configuration folder passes the location check and fails on
        // the content.
        assertRefused("Bad configuration file: No 'monitor' tag found.",
                () -> service.loadConfigFile(base + "/monitoring/b.xml"));
    }

    /**
     * Jobs 5, 6 and 7: save, rename and remove, each returning the new list.
     */
    @Test
    public void savesRenamesAndRemovesConfigFiles() throws Exception {
        MonitoringService service = start("save");
        new File(base, "monitoring").mkdirs();
        List<ConfigFile> files = service.saveConfigFile("dash", "<monitor/>\n");
        assertEquals("[monitoring/dash.xml]", names(files).toString());
        assertEquals("<monitor/>\n", Files.readString(new File(base, "monitoring/dash.xml").toPath()));
        // The message shows ".xml" added, so the name is checked after the suffix is put on.
        assertRefused("Bad configuration file name: ../x.xml", () -> service.saveConfigFile("../x", "<monitor/>"));
        assertEquals("[monitoring/other.xml]", names(service.renameConfigFile(files.get(0), "other")).toString());
        files = service.getConfigFiles();
        assertEquals("[]", names(service.removeConfigFile(files.get(0))).toString());
    }

    /**
     * Job 8: the filter takes whole names, '*' standing for any run of characters.
     */
    @Test
    public void listsReplayFilesThatTheFilterTakes() throws Exception {
        MonitoringService service = start("replays", "conf/jasmine-monitoring.properties", "jasmine.monitoring.replaydir=one,two\n");
        for (String name : new String[] {"one/run.csv", "one/run.csv.bak", "one/x.txt", "two/run.csv", "two/b.csv"})
            write(name, "");
        // With "*", x.txt and run.csv.bak stay out: only ".csv" names are listed.
        assertEquals("[one/run.csv, two/b.csv, two/run.csv]", names(service.getReplayFilenames("*", "")).toString());
        // The filter must take the whole name, so "run.csv" takes neither run.csv.bak nor b.csv.
        assertEquals("[one/run.csv, two/run.csv]", names(service.getReplayFilenames("run.csv", "")).toString());
    }
}
