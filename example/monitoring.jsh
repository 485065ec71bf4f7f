// Loads the monitoring service as the platform does; then call its methods as the remote client does.
import org.ow2.jasmine.monitoring.eos.monitoring.*;
import org.ow2.kerneos.core.KerneosHost;
var monitoring = KerneosHost.start(8080);
System.out.println("monitoring service started, upload URL http://127.0.0.1:8080/MonitoringUploadServlet");
