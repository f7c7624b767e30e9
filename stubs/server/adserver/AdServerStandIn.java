/*
 * STAND-IN: not the real ad server. A plain HTTP server on this machine, on the port the caller
 * picks (0 for any free one), that answers each anchosdk.properties template's path with the JSON
 * the SDK's callers read, from state the caller sets, and records every request it gets. The
 * example host and the tests run the SDK against it.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import javax.imageio.ImageIO;

public final class AdServerStandIn {

    // State the caller sets; each answer is built from it when asked.
    public volatile int eligibilityHttpStatus = 200;
    public volatile int eligibilityStatus = 1;
    public volatile int[] adTypes = {3};
    public volatile int deviceId = 42;
    public volatile int testId = 12;
    public volatile int trackId = 34;
    public volatile String termsVersion = "v2";
    public volatile boolean refuseRegistration = false;
    public volatile String category = "Games";
    public volatile int appWallStatus = 1;
    /** RFC-1123 expiry of the app wall URL; null leaves it out. */
    public volatile String appWallExpires = rfc1123(new Date(System.currentTimeMillis() + 3600_000L));
    /** Null leaves the frequency field out. */
    public volatile Integer frequency = 3;
    /** JSON objects of the offer answer's placements. */
    public final List<String> placements = Collections.synchronizedList(new ArrayList<String>());
    /** JSON objects of the lockscreen settings' shortcuts. */
    public final List<String> shortcuts = Collections.synchronizedList(new ArrayList<String>());

    /** Every request as "METHOD /path?query", in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The Cookie header of every request (null when it sent none), in the same order. */
    public final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;

    public AdServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The recorded requests whose path starts with the given one. */
    public List<String> requests(String path) {
        List<String> found = new ArrayList<String>();
        synchronized (requests) {
            for (String request : requests) {
                if (request.substring(request.indexOf(' ') + 1).startsWith(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    public static String rfc1123(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
        switch (path) {
            case "/eligibility": {
                StringBuilder types = new StringBuilder();
                for (int type : adTypes) {
                    types.append(types.length() == 0 ? "" : ",")
                            .append("{\"type\":{\"type\":\"").append(type == 9 ? "lockscreen" : "homepage")
                            .append("\",\"id\":").append(type).append("}}");
                }
                send(exchange, eligibilityHttpStatus, "application/json", "{\"eligibilityStatus\":" + eligibilityStatus
                        + ",\"deviceId\":" + deviceId + ",\"testId\":" + testId + ",\"trackId\":" + trackId
                        + ",\"userExperience\":{\"terms\":\"" + termsVersion + "\"},\"adTypeAcceptedIds\":[" + types + "]}");
                return;
            }
            case "/registration":
                send(exchange, refuseRegistration ? 500 : 200, "application/json", "{}");
                return;
            case "/metadata":
                // a cookie kept for an hour, which later requests must carry
                exchange.getResponseHeaders().add("Set-Cookie", "visitor=v1; Max-Age=3600");
                send(exchange, 200, "application/json", "{\"categoryName\":\"" + category
                        + "\",\"status\":\"Active\",\"packageName\":\"com.example.host\"}");
                return;
            case "/appwall":
                send(exchange, 200, "application/json", "{\"status\":" + appWallStatus + ",\"url\":\"" + url()
                        + "/appwall/page\"" + (appWallExpires == null ? "" : ",\"expires\":\"" + appWallExpires + "\"") + "}");
                return;
            case "/frequency":
                send(exchange, 200, "application/json", frequency == null ? "{}" : "{\"frequency\":" + frequency + "}");
                return;
            case "/offers":
                send(exchange, 200, "application/json", "{\"placements\":[" + String.join(",", placements) + "]}");
                return;
            case "/lockscreen/settings":
                send(exchange, 200, "application/json", "{\"lockScreenShortcuts\":[" + String.join(",", shortcuts) + "]}");
                return;
            case "/lockscreen/background": {
                BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
                return;
            }
            case "/log":
                send(exchange, 200, "image/gif", new byte[0]);
                return;
            default:
                // terms, interstitial and app wall pages, and any link on them
                send(exchange, 200, "text/html", "<html><body>" + path + "</body></html>");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
