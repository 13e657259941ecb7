// Stand-in for the vendor's support ticket server that SupportChat talks to (not reachable from
// here): plain Java on com.sun.net.httpserver, bound to 127.0.0.1, keeping tickets in memory.
// JSON is read and written with org.json, which comes from android-all (on the test class path)
// and is plain Java, so this also runs outside Robolectric.
//
// Protocol, relative to the base URI (http://127.0.0.1:<port>/v1/support/ticket):
//   POST <base>       {email,name,subject,body,serialnr,country,useragent} creates a ticket whose
//                     first comment is body, by a new requester id; answers
//                     {"ticket":{"id":"<id>","requester_id":"<rid>"}}
//   PUT <base>        {id,requester_id,comment} appends comment by requester_id to ticket id
//                     (support staff reply the same way, with their own requester_id); answers
//                     {"comment":{...}}
//   GET <base>/<id>   answers {"comments":[{"author_id","body","created_at"}, ...]}, created_at as
//                     yyyy-MM-dd'T'HH:mm:ss'Z' in UTC
// SupportChat parses the text between the first and the last '"' of an answer, so every answer
// is the JSON object wrapped in one extra pair of double quotes. Unknown paths and tickets get
// 404, bad JSON or missing fields 400, other methods 405. The server never invents replies.
//
// Run standalone: mvn exec:java -Dexec.classpathScope=test
//     -Dexec.mainClass=com.garlelor.earincontrolandroid.stubs.TicketServer [-Dexec.args=8080]
package com.garlelor.earincontrolandroid.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public final class TicketServer {

    /** Path of the base URI, the same as in the app's default ticket address. */
    public static final String PATH = "/v1/support/ticket";

    private final Map<String, JSONArray> comments = new LinkedHashMap<String, JSONArray>();
    private long nextTicketId = 1;
    private long nextRequesterId = 1001;
    private HttpServer server;
    private URI uri;

    /** Starts listening on 127.0.0.1:port (0 picks a free port) and returns the base URI. */
    public synchronized URI start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("Already started at " + uri);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + PATH);
        return uri;
    }

    /** The base URI, the value for SupportChat's "ticketUri" setting; null until started. */
    public synchronized URI getUri() {
        return uri;
    }

    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
            uri = null;
        }
        // Outside the lock: stop waits for the handler thread, whose handlers take this lock.
        if (running != null) {
            running.stop(0);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals(PATH)) {
            if (!method.equals("POST") && !method.equals("PUT")) {
                answer(exchange, 405, "{\"error\":\"method not allowed\"}");
                return;
            }
            JSONObject request;
            try {
                request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                answer(exchange, 400, "{\"error\":\"bad JSON\"}");
                return;
            }
            answerResult(exchange, method.equals("POST") ? create(request) : append(request));
        } else if (path.startsWith(PATH + "/") && path.indexOf('/', PATH.length() + 1) == -1) {
            if (!method.equals("GET")) {
                answer(exchange, 405, "{\"error\":\"method not allowed\"}");
                return;
            }
            answerResult(exchange, list(path.substring(PATH.length() + 1)));
        } else {
            answer(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /** Result of one request: an HTTP status and the JSON object to answer with. */
    private static final class Result {
        final int code;
        final String json;

        Result(int code, String json) {
            this.code = code;
            this.json = json;
        }
    }

    private synchronized Result create(JSONObject request) {
        if (!(request.opt("body") instanceof String)) {
            return new Result(400, "{\"error\":\"missing body\"}");
        }
        String ticketId = Long.toString(nextTicketId++);
        String requesterId = Long.toString(nextRequesterId++);
        JSONArray list = new JSONArray();
        list.put(comment(requesterId, request.optString("body")));
        comments.put(ticketId, list);
        try {
            JSONObject ticket = new JSONObject().put("id", ticketId).put("requester_id", requesterId);
            return new Result(201, new JSONObject().put("ticket", ticket).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized Result append(JSONObject request) {
        String ticketId = request.optString("id", null);
        String requesterId = request.optString("requester_id", null);
        Object text = request.opt("comment");
        if (ticketId == null || requesterId == null || !(text instanceof String)) {
            return new Result(400, "{\"error\":\"needs id, requester_id and comment\"}");
        }
        JSONArray list = comments.get(ticketId);
        if (list == null) {
            return new Result(404, "{\"error\":\"unknown ticket\"}");
        }
        JSONObject comment = comment(requesterId, (String) text);
        list.put(comment);
        try {
            return new Result(200, new JSONObject().put("comment", comment).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized Result list(String ticketId) {
        JSONArray list = comments.get(ticketId);
        if (list == null) {
            return new Result(404, "{\"error\":\"unknown ticket\"}");
        }
        try {
            return new Result(200, new JSONObject().put("comments", list).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject comment(String authorId, String body) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new JSONObject().put("author_id", authorId).put("body", body)
                    .put("created_at", format.format(new Date()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answerResult(HttpExchange exchange, Result result) throws IOException {
        answer(exchange, result.code, result.json);
    }

    /** Sends the JSON object wrapped in one extra pair of double quotes, as SupportChat expects. */
    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = ('"' + json + '"').getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Starts the server on the port given (default 8080) and prints its base URI. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        URI uri = new TicketServer().start(port);
        System.out.println("Ticket server listening on " + uri);
        System.out.println("Point the app at it with the \"ticketUri\" setting in its support preferences.");
    }
}
