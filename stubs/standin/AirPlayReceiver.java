// Stand-in for an AirPlay receiver (an Apple TV): an HTTP server on 127.0.0.1 that keeps the photos
// it is PUT on /photo and counts POST /stop, announced as _airplay._tcp through JmDNS on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class AirPlayReceiver {
    public final String name;
    public final List<byte[]> photos = new CopyOnWriteArrayList<byte[]>();
    public final AtomicInteger stops = new AtomicInteger();

    private final HttpServer http;
    private final JmDNS jmdns;

    /** Starts a receiver named name on a free port of 127.0.0.1 and announces it (in the background). */
    public static AirPlayReceiver start(String name) throws IOException {
        return new AirPlayReceiver(name);
    }

    private AirPlayReceiver(String name) throws IOException {
        this.name = name;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
                byte[] body = exchange.getRequestBody().readAllBytes();
                int status = 200;
                if (request.equals("PUT /photo")) photos.add(body);
                else if (request.equals("POST /stop")) stops.incrementAndGet();
                else status = 404;
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        http.start();
        jmdns = JmDNS.create(loopback, name);
        final ServiceInfo info = ServiceInfo.create("_airplay._tcp.local.", name, http.getAddress().getPort(), "model=standin");
        // JmDNS blocks for seconds while it probes and announces, so that runs in the background.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    jmdns.registerService(info);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "airplay-announce").start();
    }

    /** Stops serving and says goodbye on mDNS; it returns once JmDNS is closed, so that no later test hears it. */
    public void stop() throws IOException {
        http.stop(0);
        jmdns.unregisterAllServices();
        jmdns.close();
    }
}
