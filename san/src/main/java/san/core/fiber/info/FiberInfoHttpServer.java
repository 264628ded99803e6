/*
 * Publishes the FiberInfo status page on an HTTP server bound to the configured port, handling
 * every path under the root context with FiberInfoHttpHandler. startServer binds on a background
 * thread so its caller does not wait, and stopServer shuts the server down if one was created.
 */
package san.core.fiber.info;

import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

import san.core.fiber.log.FiberLoggerFactory;
import san.core.fiber.settings.FiberSettings;

public class FiberInfoHttpServer {

    private final static Logger logger = FiberLoggerFactory.getStartupLogger();

    // liczba prob tworzenia HttpServera po kolejnych portow, kiedy port jest juz zajety
    private static final int SOCKET_BIND_ATTEMPT_COUNT = 10;

    private final FiberInfo fiberInfo;
    private HttpServer httpServer;
    private int port;

    public FiberInfoHttpServer(FiberInfo fiberInfo) {
        this.fiberInfo = fiberInfo;
        port = FiberSettings.getInstance().getFiberInfoHttpPort();
    }

    public void startServer() {
        Thread startServerThread = new Thread() {
            @Override
            public void run() {
                // Tries up to 10 consecutive ports: with 8080 configured and 8080 and 8081 taken,
                // it binds 8082; any failure other than a bind error is logged and ends the
                // attempts.
                for (int i = 0; i < SOCKET_BIND_ATTEMPT_COUNT; i++) {
                    try {
                        httpServer = HttpServer.create(new InetSocketAddress(port), 0);
                        httpServer.createContext("/", new FiberInfoHttpHandler(fiberInfo));
                        httpServer.start();
                        System.out.format("Fiber info HTTP monitor starting on port %d%n", port);
                        return;
                    } catch (BindException e) {
                        // The raised port stays in the field, so it ends as the bound port, or one
                        // past the last port tried.
                        port++;
                    } catch (Exception e) {
                        logger.error("CFG - can not start Fiber info HTTP monitor", e);
                        return;
                    }
                }
                logger.warn(String.format("CFG - can not bind Fiber info HTTP monitor on given port"));
            }
        };
        startServerThread.start();
    }

    public void stopServer() {
        if (httpServer != null) {
            // A zero delay stops at once without waiting for exchanges in progress to finish.
            httpServer.stop(0);
        }
    }
}
