package org.ow2.jasmine.monitoring.eos.monitoring.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.servlet.ServletException;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.ServiceProperty;
import org.apache.felix.ipojo.annotations.Validate;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.ow2.jasmine.event.beans.JasmineEventNotification;
import org.ow2.jasmine.monitoring.eos.common.servlet.UploadFileServlet;
import org.ow2.jasmine.monitoring.eos.monitoring.ConfigFile;
import org.ow2.jasmine.monitoring.eos.monitoring.EventData;
import org.ow2.jasmine.monitoring.eos.monitoring.ReplayFileName;
import org.ow2.jasmine.monitoring.eos.monitoring.Serie;
import org.ow2.jonas.lib.bootstrap.JProp;
import org.ow2.kerneos.core.service.KerneosSimpleService;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * This class permits:
 * <p>
 * - to load a configuration file for the Monitoring Server (called EoS). This
 * server gets data from monitoring processes and sent them to the Monitoring
 * Graphic User Interface.
 * <p>
 * - to survey the data coming from the monitoring processes at real time
 * <p>
 * - to replay data from a remote repository
 */
@Component
@Provides
@Instantiate
public class MonitoringService implements KerneosSimpleService {

    /**
     * Logger.
     */
    private Log logger = LogFactory.getLog(getClass());

    /**
     * Kerneos service identifier.
     */
    @ServiceProperty(name = "kerneos-service-id", value = "monitoringService")
    private String id;

    /**
     * List of Dashboard instances.
     */
    private Map<Integer, DashboardDataCollector> dashboardList;

    /**
     * List of the possible replay directories (from the property file)
     */
    private Set<String> replaydirlist;

    /**
     * List of the possible configuration files directories (from the property file)
     */
    private Set<String> configdirlist;

    /**
     * Http Service.
     */
    @Requires
    private HttpService httpService;

    /**
     * Http context (automatically created within the Kerneos core).
     */
    @Requires
    private HttpContext kerneosHttpContext;

    /**
     * Identifier associated to the Dashboard.
     */
    private AtomicInteger dashboardIdent = new AtomicInteger(0);

    /**
     * Temporary standard directory associated to java.
     */
    private String eostemp;

    /**
     * Default URL on which the upload is performed.
     */
    private String UPLOAD_URL = "/MonitoringUploadServlet";

    /**
     * JDBC URL of the monitoring database (from the property file), null when not set.
     */
    private String databaseUrl;

    /**
     * User of the monitoring database.
     */
    private String databaseUser;

    /**
     * Password of the monitoring database.
     */
    private String databasePassword;

    /**
     * Validate method.
     */
    @Validate
    private void start() {
        // DEBUG
        logger.debug("");

        // Dashboards live only in memory. Each validation starts with an empty map, so ids from
        // before a restart become unknown.
        dashboardList  = new ConcurrentHashMap<Integer, DashboardDataCollector>();
        
        // Read the properties file
        readConfig();

        // Serve the upload URL
        registerServlet();
    }

    /**
     * Create the monitoring servlet which is the only servlet in the http post
     * protocole.
     */
    private void registerServlet() {

        // Create the UploadFileServlet for AJAX File REST WebService, and
        // register it
        UploadFileServlet uservlet = new UploadFileServlet();
        try {
            // Registration failures are only logged, so the service stays usable without the
            // upload URL.
            this.httpService.registerServlet(UPLOAD_URL, uservlet, null,
                    this.kerneosHttpContext);
        } catch (ServletException ex) {
            logger.error("Cannot register UploadFileServlet: " + ex);
        } catch (NamespaceException ex) {
            logger.error("Cannot register UploadFileServlet: " + ex);
        }
    }

    /**
     * Called by client.
     * Returns a list of ConfigFiles contained in the configuration directories.
     */
    public ArrayList<ConfigFile> getConfigFiles() throws Exception {
        // DEBUG
        logger.debug("");

        ArrayList<ConfigFile> result = new ArrayList<ConfigFile>();
        // The list follows HashSet order and is not sorted. The same directory spelled two ways in
        // the properties is listed twice.
        for (String strdir : this.configdirlist) {
            result.addAll(getXmlFiles(strdir));
        }

        return result;
    }
    
    /**
     * Called by client.
     * Returns the content of the configuration file in String.
     * @param file full path of the configuration file that contains the name.
     */
    public String loadConfigFile(String file) throws Exception {
        // DEBUG
        logger.debug("Load config file: " + file);

        String result = "";
        FileReader fileReader = null;
        BufferedReader buffer = null;
        File filename = new File(file);
        // A name that does not exist as given is retried relative to jonas_base, and only then
        // checked against the configured directories.
        if (!filename.exists())
            filename = new File(JProp.getJonasBase() + File.separator + file);
        if (!filename.exists()) {
            throw new Exception("Impossible to locate the file: " + file);
        }
        // The resolved file must also sit under one of the configured directories. An existing
        // file outside them gets the same "Impossible to locate" message as a missing one.
        boolean inConfigDir = false;
        for (String strdir : this.configdirlist) {
            if (isInDirectory(new File(strdir), filename)) {
                inConfigDir = true;
                break;
            }
        }
        if (!inConfigDir) {
            throw new Exception("Impossible to locate the file: " + file);
        }

        // Get the line separator dependent on the operating system
        String endofline = System.getProperty("line.separator");
        try {
            fileReader = new FileReader(filename);
            buffer = new BufferedReader(fileReader);

            boolean write = false;
            String line = "";
            // Every returned line ends with the server's line separator, whatever line endings the
            // file itself uses.
            while ((line = buffer.readLine()) != null) {
                // Output starts at the first line containing "<monitor", and that line is kept
                // whole. Anything before it, such as an XML declaration or comments, is dropped.
                if (line.contains("<monitor"))
                    write = true;
                if (write)
                    result += line + endofline;
            }

            // A file with no "<monitor" line is rejected. This is the same test isConfigFile uses
            // to decide what getConfigFiles lists.
            if (!write)
                throw new Exception("Bad configuration file: No 'monitor' tag found.");

            // DEBUG
            logger.debug("Config file loaded: " + result);
            return result;
        } finally {
            // Closing the BufferedReader also closes the FileReader, so the second close is
            // redundant. Failures on close are only logged and do not replace the result or the
            // exception.
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (Exception ex) {
                    logger.error("Failed closing buffer", ex);
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception ex) {
                    logger.error("Failed closing fileReader", ex);
                }
            }
        }
    }

    /**
     * Called by client.
     * Save the configuration file to the server disk.
     * @param filename filename to save
     * @param content content to write in the server disk
     */
    public ArrayList<ConfigFile> saveConfigFile(String filename, String content) throws Exception {
        // DEBUG
        logger.debug("Save config file:" + filename);

        // We save the file name with the xml extension at the end.
        if (!filename.endsWith(".xml"))
            filename += ".xml";

        // We create the path at the jonas_base/monitoring level.
        File monitoringDir = new File(JProp.getJonasBase() + File.separator + "monitoring");
        // Saving always targets jonas_base/monitoring, even when the configured directories are
        // elsewhere. In that case the returned list will not show the saved file. The ".xml"
        // suffix check is case-sensitive: "dash" becomes "dash.xml", but "a.XML" becomes
        // "a.XML.xml".
        File pathname = new File(JProp.getJonasBase() + File.separator + "monitoring" + File.separator + filename);
        // This rejects names that resolve outside the monitoring directory, such as "../x".
        if (!isInDirectory(monitoringDir, pathname)) {
            throw new Exception("Bad configuration file name: " + filename);
        }
        // An existing file with the same name is overwritten. The text is written in the platform
        // default charset.
        FileWriter f = new FileWriter(pathname);
        f.write(content);
        f.close();

        // And return the updated list of all the config files in the server
        return getConfigFiles();
    }

    /**
     * Called by client.
     * Remove the selected configuration file from the server disk.
     * @param configfile ConfigFile object to remove
     */
    public ArrayList<ConfigFile> removeConfigFile(ConfigFile configfile) throws Exception {
        // DEBUG
        logger.debug("Remove config file:" + configfile.getName());

        // Find the directory in which the config file is located.
        for (String strdir : this.configdirlist) {
            logger.debug(strdir);
            // The directory is matched only by the end of its path string. If several configured
            // directories share that ending, the one taken depends on HashSet iteration order.
            // Only the first match is ever acted on, because every branch ends in break.
            if (!strdir.endsWith(configfile.getDirectory()))
                continue;

            File dir = new File(strdir);
            if (!dir.exists()) {
                logger.error("cannot find directory " + strdir);
                break;
            }

            // Create the file handle
            File f = new File(dir, configfile.getName());
            // Here the name is checked rather than the directory, so a name such as "../x.xml"
            // cannot delete outside dir.
            if (!isInDirectory(dir, f)) {
                logger.error("cannot find " + configfile.getName() + " in " + strdir);
                break;
            }

            // remove it
            f.delete();
            logger.debug(configfile.getName() + " removed");

            break;
        }

        // And return the updated list of all the config files in the server
        return getConfigFiles();
    }

    /**
     * Called by client.
     * Rename the selected configuration file in the server disk.
     * @param configfile ConfigFile object to rename
     * @param filename new name of the configuration file
     */
    public ArrayList<ConfigFile> renameConfigFile(ConfigFile configfile, String filename) throws Exception {
        // DEBUG
        logger.debug("Rename config file:" + configfile.getName());

        // We save the file name with the xml extension at the end.
        if (!filename.endsWith(".xml"))
            filename += ".xml";

        // Find the directory in which the config file is located.
        for (String strdir : this.configdirlist) {
            logger.debug(strdir);
            if (!strdir.endsWith(configfile.getDirectory()))
                continue;

            File dir = new File(strdir);
            if (!dir.exists()) {
                logger.error("cannot find " + strdir);
                break;
            }

            // Rename the config file
            File f = new File(dir, configfile.getName());
            // and rename it to destfile
            File dest = new File(dir, filename);
            // Both the old and the new name must resolve inside the same directory, so a rename
            // can never move a file to another directory.
            if (!isInDirectory(dir, f) || !isInDirectory(dir, dest)) {
                logger.error("cannot rename " + configfile.getName() + " to " + filename);
                break;
            }
            // As with delete, the outcome is visible only in the re-read list.
            f.renameTo(dest);
            logger.debug(configfile.getName() + " renamed to " + filename);

            break;
        }

        // And return the updated list of all the config files in the server
        return getConfigFiles();
    }

    /**
     * Called by client.
     * Create a new Dashboard in the Monitoring Server.
     * @param serielist list of the series to monitor
     * @param notifications whether the dashboard handles notifications
     */
    public int createDashboard(List<Serie> serielist, boolean notifications)
            throws Exception {

        // Retrieve an id for the dashboard
        int dashboardId = dashboardIdent.incrementAndGet(); 

        // DEBUG
        logger.debug("dbid=" + dashboardId);

        // Ids come from a counter that starts at 0 and is pre-incremented, so the first dashboard
        // gets 1. Ids are not reused after removal while this instance lives.
        DashboardDataCollector dbc = new DashboardDataCollector(dashboardId, serielist, notifications);

        // Add it in the dashboard list
        dashboardList.put(dashboardId, dbc);

        // DEBUG
        logger.debug("db created =" + dashboardId);
        
        return dashboardId;
    }

    /**
     * Called by client.
     * Remove the dashboard id from the Monitoring Server.
     * @param dashboardId db id 
     */
    public void removeDashboard(int dashboardId) throws Exception {

        // DEBUG
        logger.debug("dbid=" + dashboardId);

        // Remove it from the dashboard list
        DashboardDataCollector dbc = dashboardList.remove(dashboardId);
        // An unknown or already removed id is reported as an exception rather than ignored.
        if (dbc == null)
            throw new Exception("Bad dashboard id: " + dashboardId);

        dbc.stopLiveMonitoring();
    }

    /**
     * Called by client.
     * Start the monitoring of the dashboard
     * @param dashboardId db id 
     */
    public void startMonitoring(int dashboardId) throws Exception {
        // DEBUG
        logger.debug("dbid=" + dashboardId);

        // All per-dashboard calls share this rule: an id that is not in dashboardList raises an
        // exception before anything is delegated.
        DashboardDataCollector dbc = dashboardList.get(dashboardId);
        if (dbc == null) {
            throw new Exception("Bad dashboard id: " + dashboardId);
        }

        dbc.startLiveMonitoring();
    }

    /**
     * Called by client.
     * Stop the monitoring of the dashboard
     * @param dashboardId db id 
     */
    public void stopMonitoring(int dashboardId) throws Exception {
        // DEBUG
        logger.debug("dbid=" + dashboardId);

        DashboardDataCollector dbc = dashboardList.get(dashboardId);
        if (dbc == null) {
            throw new Exception("Bad dashboard id: " + dashboardId);
        }
        dbc.stopLiveMonitoring();
    }

    /**
     * Called by client.
     * Get all the results received till now for the dashboard.
     * @param dashboardId db id 
     */
    public List<EventData> getAllResults(int dashboardId) throws Exception {

        // DEBUG
        logger.debug("dbid=" + dashboardId);

        DashboardDataCollector dbc = dashboardList.get(dashboardId);
        if (dbc == null) {
            logger.debug("dashboardList size = " + dashboardList.size());
            throw new Exception("Bad dashboard id: " + dashboardId);
        }
        return dbc.getAllResults();
    }

    /**
     * Called by client.
     * Get all the notifications received till now for the dashboard.
     * @param dashboardId db id 
     */
    public List<JasmineEventNotification> getAllNotifs(int dashboardId) throws Exception {

        // DEBUG
        logger.debug("dbid=" + dashboardId);

        DashboardDataCollector dbc = dashboardList.get(dashboardId);
        if (dbc == null) {
            logger.debug("dashboardList size = " + dashboardList.size());
            throw new Exception("Bad dashboard id: " + dashboardId);
        }
        return dbc.getAllNotifs();
    }

    /**
     * Called by client.
     * Start the replay of the dashboard made from a file.
     * @param dashboardId db id 
     * @param filename name of the file
     * @param start start date
     * @param end   end date
     */
    public void startFileReplay(int dashboardId, String filename, Date start, Date end)
            throws Exception {

        // DEBUG
        logger.debug("dbid=" + dashboardId);

        DashboardDataCollector dbc = dashboardList.get(dashboardId);
        if (dbc == null) {
            throw new Exception("Bad dashboard id: " + dashboardId);
        }
        dbc.startFileReplay(filename, start, end);
    }

    /**
     * Called by client.
     * Start the replay of the dashboard made for a remote monitoring application.
     * @param dashboardId db id 
     * @param start start date
     * @param end   end date
     */
    public void startDatabaseReplay(int dashboardId, Date start, Date end)
            throws Exception {

        // DEBUG
        logger.debug("dbid=" + dashboardId);

        DashboardDataCollector dbc = dashboardList.get(dashboardId);
        if (dbc == null) {
            throw new Exception("Bad dashboard id: " + dashboardId);
        }
        dbc.startDatabaseReplay(start, end);
    }

    /**
     * Called by client.
     * Returns the database limits of the dashboard.
     * @param dashboardId db id 
     */
    public long getDatabaseLimits(int dashboardId) throws Exception {
        // DEBUG
        logger.debug("dbid=" + dashboardId);

        DashboardDataCollector dbc = dashboardList.get(dashboardId);
        if (dbc == null) {
            throw new Exception("Bad dashboard id: " + dashboardId);
        }
        return dbc.getDatabaseLimits();
    }

    /**
     * currentfile must not be null. An empty string searches every replay directory with filter.
     * Otherwise filter is ignored, the path is stripped to its bare name, and only eostemp is
     * searched. For example, "/x/y/run.log" searches eostemp for "run.log".
     */
    public ArrayList<ReplayFileName> getReplayFilenames(String filter, String currentfile) throws Exception {
        // DEBUG
        logger.debug(currentfile);

        ArrayList<ReplayFileName> result = new ArrayList<ReplayFileName>();
        String base = null;

        // If a name is provided, we will remove the path and keep only the
        // filename
        if (currentfile.length() > 0) {
            File f = new File(currentfile);
            base = f.getName();
        }

        // Find all the files in all the directories which correspond to the
        // filter.
        if (base != null)
            result.addAll(getReplayFiles(this.eostemp, base));
        else {
            for (String strdir : this.replaydirlist) {
                result.addAll(getReplayFiles(strdir, filter));
            }
        }

        return result;
    }

    /**
     * Find all the files in the directory which correspond to the filter.
     * @param directory the directory in which the search is done
     * @param filter    the filter on the name of the files
     * @return the list of valid files in the directory
     */
    private ArrayList<ReplayFileName> getReplayFiles(String directory,
            String filter) {

        // DEBUG
        logger.debug(directory);

        ArrayList<ReplayFileName> result = new ArrayList<ReplayFileName>();
        File dir = new File(directory);
        // A relative directory is first tried against the working directory, then against
        // jonas_base. The default "monitoring" entry depends on this fallback.
        if (!dir.exists())
            dir = new File(JProp.getJonasBase() + File.separator + directory);
        if (!dir.exists()) {
            logger.debug("cannot find directory " + directory);
            logger.debug("Nor in absolute, neither in " + JProp.getJonasBase());
            return result;
        }
        
        // Keep only the files which correspond to the filter
        File[] files = dir.listFiles(new NameFilter(filter));
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null) {
            logger.debug("no files found in " + directory);
            return result;
        }

        // Create a ReplayFileName instance for each valid files (with the good
        // format name), and return this list
        for (int index = 0; index < files.length; index++) {
            ReplayFileName rfn = new ReplayFileName();
            rfn.setDirectory(dir.getPath());
            rfn.setName(files[index].getName());
            rfn.setSize(files[index].length());
            rfn.setDate(new Date(files[index].lastModified()));
            // Directory and separator are sent along so the client can rebuild the full path. Only
            // entries whose validate() returns true are kept.
            rfn.setSeparator(File.separator);
            if (rfn.validate()) {
                result.add(rfn);
                logger.debug("found " + files[index].getName());
            }
        }

        return result;
    }

    /**
     * Returns whether the file is located inside the directory.
     * @param dir the directory
     * @param file the file to check
     * @return if the file is inside the directory
     */
    private boolean isInDirectory(File dir, File file) throws IOException {
        // Both sides are compared as canonical paths, so ".." segments and symbolic links are
        // resolved first. For example, /jb/monitoring/../conf/a.xml becomes /jb/conf/a.xml and is
        // rejected for /jb/monitoring. Canonicalizing can throw IOException, which the callers
        // pass on.
        String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling with a longer name from matching. Without it,
        // /jb/monitoring2/a.xml would pass for /jb/monitoring. It also means the directory itself
        // never counts as being inside itself.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns whether the file is a configuration file.
     * @param file the file to check
     * @return if the file is a configuration file
     */
    private boolean isConfigFile(File file) {
        // The whole file may be read when no "<monitor" line exists, so large non-config XML files
        // slow down listing.
        FileReader fileReader = null;
        BufferedReader buffer = null;
        try {
            fileReader = new FileReader(file);
            buffer = new BufferedReader(fileReader);
            String line = "";
            while ((line = buffer.readLine()) != null) {
                if (line.contains("<monitor"))
                    return true;
            }
        } catch (Exception ex) {
            // An unreadable file is not a configuration file
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (Exception ex) {
                    logger.error("Failed closing buffer", ex);
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception ex) {
                    logger.error("Failed closing fileReader", ex);
                }
            }
        }
        return false;
    }

    /**
     * Returns a list of ConfigFiles contained in a directory.
     * @param directory the directory, absolute or relative to jonas_base.
     */
    private ArrayList<ConfigFile> getXmlFiles(String directory) {

        ArrayList<ConfigFile> result = new ArrayList<ConfigFile>();
        File dir = new File(directory);
        if (!dir.exists())
            dir = new File(JProp.getJonasBase() + File.separator + directory);
        if (!dir.exists()) {
            logger.error("cannot find " + directory);
            return result;
        }
        logger.debug(dir.getPath());
        
        // Keep only the files which respect the filter (extension xml)
        File[] files = dir.listFiles(new NameFilter("*.xml"));
        // Returns an empty list rather than null, so getConfigFiles can always addAll.
        if (files == null) {
            logger.warn("no files found in " + directory);
            return result;
        }

        // Create a ConfigFile instance for each configuration file, and
        // return this list
        for (int index = 0; index < files.length; index++) {
            // Only .xml files containing a "<monitor" line are listed, which matches what
            // loadConfigFile accepts.
            if (isConfigFile(files[index])) {
                ConfigFile configFile = new ConfigFile();
                configFile.setDirectory(dir.getPath());
                configFile.setName(files[index].getName());
                configFile.setSize(files[index].length());
                configFile.setDate(new Date(files[index].lastModified()));
                configFile.setSeparator(File.separator);
                result.add(configFile);
                logger.debug("found " + files[index].getName());
            }
        }

        return result;
    }

    /**
     * Read the properties file and store the replay and configuration directories.
     */
    private void readConfig() {
        JProp config = JProp.getInstance("jasmine-monitoring.properties");

        this.replaydirlist = new HashSet<String>();

        // A missing property falls back to the relative "monitoring", which is resolved later by
        // getReplayFiles.
        String[] list = config.getValueAsArray("jasmine.monitoring.replaydir");
        if (list == null) {
            logger.debug("Missing jasmine-monitoring.properties: take default values");
            replaydirlist.add("monitoring");
        } else {
            for (int index = 0; index < list.length; index++)
                replaydirlist.add(list[index]);
        }

        // With java.io.tmpdir "/tmp" this gives "/tmp/EoS.temp". The path is added to both replay
        // and config directories, whatever the properties file says.
        this.eostemp = System.getProperty("java.io.tmpdir") + File.separatorChar + "EoS.temp";
        replaydirlist.add(this.eostemp);

        this.configdirlist = new HashSet<String>();

        list = config.getValueAsArray("jasmine.monitoring.configdir");
        if (list == null) {
            logger.debug("No jasmine-monitoring.properties: take default values");
            // The default config directory is absolute and is not checked for existence here.
            // getXmlFiles only logs an error if it is missing.
            configdirlist.add(JProp.getJonasBase() + File.separator + "monitoring");
        } else {
            // Config directories are resolved once, here at startup. Entries missing both as given
            // and under jonas_base are dropped with an error. Replay directories, by contrast, are
            // resolved on every lookup.
            for (int index = 0; index < list.length; index++) {
                String strdir = list[index];
                File dir = new File(strdir);
                if (!dir.exists()) {
                    strdir = JProp.getJonasBase() + File.separator + strdir;
                    dir = new File(strdir);
                }
                if (dir.exists()) {
                    configdirlist.add(strdir);
                } else {
                    logger.error("cannot find " + list[index]);
                }
            }
        }
        configdirlist.add(this.eostemp);

        this.databaseUrl = config.getValue("jasmine.monitoring.database.url");
        this.databaseUser = config.getValue("jasmine.monitoring.database.user");
        this.databasePassword = config.getValue("jasmine.monitoring.database.password");

        logger.debug("jasmine-monitoring.properties read");
    }

    /**
     * Applies a pattern on a MBean ObjectName string.
     * 
     * @param strmbean
     * @param strpattern
     * @return true if it applies
     */
    private boolean match(String strmbean, String strpattern) {

        // Null, empty and "*:*" match everything without parsing, so strmbean is not validated in
        // those cases.
        if (strpattern == null || strpattern.length() == 0 || strpattern.equals("*:*"))
            return true;

        ObjectName mbean = null;
        ObjectName pattern = null;

        try {
            mbean = new ObjectName(strmbean);
        } catch (MalformedObjectNameException e1) {
            logger.error("Bad MBean ObjectName (MalformedObjectNameException) " + strmbean);
            return false;
        } catch (NullPointerException e2) {
            logger.error("Bad MBean ObjectName (NPE) " + strmbean);
            return false;
        }

        try {
            pattern = new ObjectName(strpattern);
        } catch (MalformedObjectNameException e1) {
            logger.error("Bad Pattern ObjectName (MalformedObjectNameException) " + strpattern);
            return false;
        } catch (NullPointerException e2) {
            logger.error("Bad Pattern ObjectName (NPE) " + strpattern);
            return false;
        }

        if (pattern == null) {
            logger.error("Cannot get ObjectName on " + strpattern);
            return false;
        }

        // ObjectName.apply returns false when mbean is itself a pattern.
        return pattern.apply(mbean);

    }

    /**
     * Collects the data of one dashboard: the events that belong to its series and, for a
     * dashboard created with notifications, the notifications, live from the monitoring database
     * or replayed from a file or from the database. The client drains them with getAllResults and
     * getAllNotifs.
     */
    private class DashboardDataCollector {

        /**
         * Dashboard identifier.
         */
        private int id;

        /**
         * Series of the dashboard.
         */
        private List<Serie> series;

        /**
         * Whether the dashboard handles notifications.
         */
        private boolean notifications;

        /**
         * Events arrived since the client last asked, in arrival order.
         */
        private List<EventData> results = new ArrayList<EventData>();

        /**
         * Notifications arrived since the client last asked, in arrival order.
         */
        private List<JasmineEventNotification> notifs = new ArrayList<JasmineEventNotification>();

        /**
         * Timer of the live monitoring, null when it is stopped.
         */
        private Timer timer;

        /**
         * End of the period read by the previous poll.
         */
        private Date lastPoll;

        /**
         * @param id dashboard identifier
         * @param series series of the dashboard
         * @param notifications whether the dashboard handles notifications
         */
        DashboardDataCollector(int id, List<Serie> series, boolean notifications) {
            this.id = id;
            this.series = series;
            this.notifications = notifications;
        }

        /**
         * Polls the monitoring database every second for what is stored from now on.
         */
        public synchronized void startLiveMonitoring() throws Exception {
            if (timer != null)
                return;
            // Fail here rather than in the timer when the database cannot be reached
            getConnection().close();
            lastPoll = new Date();
            timer = new Timer("dashboard-" + id, true);
            timer.schedule(new TimerTask() {
                public void run() {
                    Date now = new Date();
                    try {
                        readPeriod(">", lastPoll, now);
                        lastPoll = now;
                    } catch (Exception ex) {
                        logger.error("Dashboard " + id + ": cannot read the monitoring database", ex);
                    }
                }
            }, 1000, 1000);
        }

        /**
         * Ends the polling.
         */
        public synchronized void stopLiveMonitoring() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        /**
         * @return the events arrived since the previous call
         */
        public List<EventData> getAllResults() {
            return drain(results);
        }

        /**
         * @return the notifications arrived since the previous call
         */
        public List<JasmineEventNotification> getAllNotifs() {
            return drain(notifs);
        }

        /**
         * Adds the events of a replay file dated from start to end to the results.
         * @param filename full path of the file
         * @param start start date, included
         * @param end end date, included
         */
        public void startFileReplay(String filename, Date start, Date end) throws Exception {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            List<EventData> events = new ArrayList<EventData>();
            try (BufferedReader buffer = new BufferedReader(new FileReader(filename))) {
                String line;
                while ((line = buffer.readLine()) != null) {
                    // date;server;mbean;attribute;value
                    String[] fields = line.split(";", 5);
                    Date date;
                    try {
                        date = format.parse(fields[0]);
                    } catch (ParseException ex) {
                        continue;
                    }
                    if (fields.length == 5 && !date.before(start) && !date.after(end))
                        events.addAll(toEventData(date, fields[1], fields[2], fields[3], fields[4]));
                }
            }
            synchronized (results) {
                results.addAll(events);
            }
        }

        /**
         * Adds what the monitoring database holds from start to end to the results.
         * @param start start date, included
         * @param end end date, included
         */
        public void startDatabaseReplay(Date start, Date end) throws Exception {
            readPeriod(">=", start, end);
        }

        /**
         * @return the date in milliseconds of the oldest stored event of the series, 0 if none
         */
        public long getDatabaseLimits() throws Exception {
            List<EventData> oldest = readEvents(1, "event_date IS NOT NULL");
            return oldest.isEmpty() ? 0 : oldest.get(0).getDate().getTime();
        }

        /**
         * Adds the events and, for a dashboard with notifications, the notifications stored in a
         * period to the results.
         * @param after comparison with the start of the period, "&gt;" or "&gt;="
         * @param start start of the period
         * @param end end of the period, included
         */
        private void readPeriod(String after, Date start, Date end) throws Exception {
            List<EventData> events = readEvents(Integer.MAX_VALUE,
                    "event_date " + after + " ? AND event_date <= ?", start, end);
            synchronized (results) {
                results.addAll(events);
            }
            if (!notifications)
                return;
            try (Connection cnx = getConnection()) {
                ResultSet rs = prepare(cnx, "SELECT notification_date, level, message"
                        + " FROM monitoring_notification WHERE notification_date " + after
                        + " ? AND notification_date <= ? ORDER BY notification_date", start, end).executeQuery();
                synchronized (notifs) {
                    while (rs.next())
                        notifs.add(new JasmineEventNotification(new Date(rs.getTimestamp(1).getTime()),
                                rs.getString(2), rs.getString(3)));
                }
            }
        }

        /**
         * Reads the stored events that belong to the series, in date order.
         * @param max the most events to read
         * @param condition the SQL condition on the events, with a parameter for each date
         * @param dates the dates of the condition
         */
        private List<EventData> readEvents(int max, String condition, Date... dates) throws Exception {
            List<EventData> events = new ArrayList<EventData>();
            try (Connection cnx = getConnection()) {
                ResultSet rs = prepare(cnx, "SELECT event_date, server, mbean, attribute, event_value"
                        + " FROM monitoring_event WHERE " + condition + " ORDER BY event_date", dates).executeQuery();
                while (events.size() < max && rs.next())
                    events.addAll(toEventData(new Date(rs.getTimestamp(1).getTime()), rs.getString(2),
                            rs.getString(3), rs.getString(4), rs.getString(5)));
            }
            return events;
        }

        /**
         * Prepares a query whose parameters are dates.
         * @param cnx the connection
         * @param sql the query
         * @param dates the parameters
         */
        private PreparedStatement prepare(Connection cnx, String sql, Date... dates) throws Exception {
            PreparedStatement statement = cnx.prepareStatement(sql);
            for (int index = 0; index < dates.length; index++)
                statement.setTimestamp(index + 1, new Timestamp(dates[index].getTime()));
            return statement;
        }

        /**
         * Opens a connection to the monitoring database.
         */
        private Connection getConnection() throws Exception {
            if (databaseUrl == null)
                throw new Exception("No monitoring database: jasmine.monitoring.database.url is not set");
            return DriverManager.getConnection(databaseUrl, databaseUser, databasePassword);
        }

        /**
         * Turns an event into the data of each serie it belongs to.
         * @return one EventData a serie, none when it belongs to no serie
         */
        private List<EventData> toEventData(Date date, String server, String mbean, String attribute,
                String value) {
            List<EventData> events = new ArrayList<EventData>();
            for (Serie serie : series) {
                if (Objects.equals(server, serie.getServer()) && Objects.equals(attribute, serie.getAttribute())
                        && match(mbean, serie.getMbean()))
                    events.add(new EventData(serie.getName(), date, value));
            }
            return events;
        }

        /**
         * Returns the content of a list that the timer fills, and empties it.
         * @param list the list
         */
        private <T> List<T> drain(List<T> list) {
            synchronized (list) {
                List<T> arrived = new ArrayList<T>(list);
                list.clear();
                return arrived;
            }
        }
    }

}
