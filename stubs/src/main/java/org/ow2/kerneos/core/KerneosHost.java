package org.ow2.kerneos.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Dictionary;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.ow2.jasmine.monitoring.eos.monitoring.service.MonitoringService;

/**
 * Stand-in for the server platform's part that loads the monitoring component: it creates the
 * MonitoringService, injects an HttpService served by embedded Jetty on 127.0.0.1 and an
 * HttpContext that lets every request through, then calls its validate method.
 */
public final class KerneosHost {

    /**
     * No instance.
     */
    private KerneosHost() {
    }

    /**
     * Loads and starts the monitoring component.
     * @param port the port on which registered servlets are served
     * @return the running service
     */
    public static MonitoringService start(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        final ServletContextHandler handler = new ServletContextHandler();
        server.setHandler(handler);

        MonitoringService service = new MonitoringService();
        inject(service, "httpService", new HttpService() {
            public void registerServlet(String alias, Servlet servlet, Dictionary initparams,
                    HttpContext context) {
                // initparams and context are ignored in this stub; an OSGi HttpService passes
                // initparams to the servlet's init and calls the context's handleSecurity before
                // each request.
                handler.addServlet(new ServletHolder(servlet), alias);
            }

            public void registerResources(String alias, String name, HttpContext context) {
                throw new UnsupportedOperationException("registerResources");
            }

            public void unregister(String alias) {
                throw new UnsupportedOperationException("unregister");
            }

            public HttpContext createDefaultHttpContext() {
                throw new UnsupportedOperationException("createDefaultHttpContext");
            }
        });
        inject(service, "kerneosHttpContext", new HttpContext() {
            public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
                return true;
            }

            public URL getResource(String name) {
                return null;
            }

            public String getMimeType(String name) {
                return null;
            }
        });

        // The @Validate method
        Method validate = MonitoringService.class.getDeclaredMethod("start");
        validate.setAccessible(true);
        validate.invoke(service);

        server.start();
        return service;
    }

    /**
     * Sets a required field of the component, as the platform injects it.
     * @param service the component
     * @param name the field name
     * @param value the injected object
     */
    private static void inject(MonitoringService service, String name, Object value) throws Exception {
        Field field = MonitoringService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(service, value);
    }
}
