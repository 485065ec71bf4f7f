package org.ow2.jasmine.monitoring.eos.common.servlet;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * Saves the files that the client uploads into the EoS.temp folder of java.io.tmpdir, where the
 * Monitoring Server looks for replay and configuration files.
 */
public class UploadFileServlet extends HttpServlet {

    /**
     * Serial version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Logger.
     */
    private Log logger = LogFactory.getLog(getClass());

    /**
     * Saves each file of a multipart/form-data request under its bare name.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Checked before any folder is made or any part is read, so a wrong request leaves the
        // disk untouched and gets 400.
        if (!ServletFileUpload.isMultipartContent(request)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "multipart/form-data expected");
            return;
        }
        File dir = new File(System.getProperty("java.io.tmpdir"), "EoS.temp");
        // Made on every request, since java.io.tmpdir is read each time; mkdirs returns false when
        // the folder already exists, which is the usual case.
        dir.mkdirs();
        try {
            for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
                if (item.isFormField())
                    continue;
                // Some clients send the whole client path: keep the name alone
                String name = item.getName();
                // In "C:\data\run.csv" the last '\' is at 7, so the name starts at 8: "run.csv".
                // With neither separator the max is -1 and the whole name is kept.
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                item.write(new File(dir, name));
                logger.debug("uploaded " + name);
            }
        } catch (Exception ex) {
            // Files written before the failing part stay in the folder; the client sees the error
            // through the ServletException.
            logger.error("Upload failed", ex);
            throw new ServletException("Upload failed", ex);
        }
    }
}
