/*
 * Stand-in for the status service that MainActivity.checkBlock asks, on 127.0.0.1: for a package P
 * in its list, such as {"P":{"newPackage":…,"newName":…}}, GET /getstatus?package=P answers
 * "blocked":true with P's fields; for any other, {"blocked":false}.
 */
package status;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusServer {

    public final List<String> asked = new CopyOnWriteArrayList<>();
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    public StatusServer(JSONObject replaced) throws IOException {
        server.createContext("/getstatus", exchange -> {
            String packageName = exchange.getRequestURI().getQuery().replaceFirst("^package=", "");
            asked.add(packageName);
            JSONObject entry = replaced.optJSONObject(packageName);
            try {
                byte[] body = (entry == null ? new JSONObject() : entry).put("blocked", entry != null).toString().getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.close();
        });
        server.start();
    }

    /** The status.url setting that points the check at this server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/getstatus?package=";
    }
}
