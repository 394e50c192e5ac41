// Stands in for the passenger backend (REST under /api/, the socket at /ws/api/) and for the Google
// Maps web services (/maps/api/) the app calls, plus a control surface (/control/) standing for the
// other machines (SMS gateway, driver app). One NanoWSD server on 127.0.0.1: HTTP and WebSocket on
// one port. State is in memory; places, drivers, tariff etc. come from data.json beside it.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final Data data;
    final Backend backend;
    final Trips trips;
    final GoogleApi google;
    private final Http http;

    StandInServer(int port) {
        http = new Http(port);
        data = Data.load();
        backend = new Backend(this);
        trips = new Trips(this);
        google = new GoogleApi(data);
    }

    /** Binds 127.0.0.1 on a free port and returns the running server. */
    public static StandInServer start() {
        return start(0);
    }

    static StandInServer start(int port) {
        StandInServer server = new StandInServer(port);
        try {
            // No read timeout: sockets stay open while idle.
            server.http.start(0, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return server;
    }

    public int port() {
        return http.getListeningPort();
    }

    public void stop() {
        trips.shutdown();
        http.stop();
    }

    String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Starts on the port given as the first argument (or a free one), prints the port, blocks. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.port());
        System.out.flush();
        Thread.currentThread().join();
    }

    private class Http extends NanoWSD {

        Http(int port) {
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            if (isWebsocketRequested(session) && !Req.trim(session.getUri()).equals("/ws/api"))
                return Res.error(404, "Not found.").toResponse();
            return super.serve(session);
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            return trips.new Socket(handshake);
        }

        @Override
        protected Response serveHttp(IHTTPSession session) {
            Res res;
            try {
                Req req = new Req(session);
                synchronized (backend) {
                    if (req.path.startsWith("/maps/api/"))
                        res = google.handle(req);
                    else if (req.path.startsWith("/control/"))
                        res = control(req);
                    else if (req.path.startsWith("/media/"))
                        res = backend.media(req.path);
                    else if (req.path.startsWith("/api/"))
                        res = backend.handle(req);
                    else
                        res = Res.error(404, "Not found.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                res = Res.error(500, String.valueOf(e));
            }
            return res.toResponse();
        }
    }

    /** The other machines: the SMS the passenger would read, the driver's app, a state dump. */
    private Res control(Req r) {
        if (r.path.equals("/control/otp")) {
            // A "+" left unencoded in a query arrives as a space.
            String phone = r.q("phone") == null ? "" : r.q("phone").trim();
            String e164 = backend.e164(phone.startsWith("+") ? phone : "+" + phone);
            String code = e164 == null ? null : backend.otps.get(e164);
            return code == null ? Res.error(404, "No code sent to this number.")
                    : Res.json(200, obj("phone", e164, "code", code));
        }
        if (r.path.startsWith("/control/trip/"))
            return trips.control(r.path.substring("/control/trip/".length()), r);
        if (r.path.equals("/control/driver"))
            return trips.moveDriver(r);
        if (r.path.equals("/control/state"))
            return Res.json(200, obj("accounts", backend.state(), "trips", trips.state(), "drivers", trips.driversState()));
        return Res.error(404, "Not found.");
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static JsonObject parse(String text) {
        JsonElement e = new JsonParser().parse(text);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** One HTTP request with its body read in full (so a kept-alive connection stays in step). */
    static class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> headers;
        final byte[] body;

        @SuppressWarnings("deprecation")
        Req(NanoHTTPD.IHTTPSession s) throws IOException {
            method = s.getMethod().name();
            path = trim(s.getUri());
            query = s.getParms();
            headers = s.getHeaders();
            String length = headers.get("content-length");
            body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
            new DataInputStream(s.getInputStream()).readFully(body);
        }

        static String trim(String uri) {
            return uri.length() > 1 && uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
        }

        String q(String name) {
            return query.get(name);
        }

        JsonObject json() {
            return body.length == 0 ? new JsonObject() : parse(new String(body, StandardCharsets.UTF_8));
        }
    }

    static class Res {
        final int status;
        final String mime;
        final byte[] bytes;

        Res(int status, String mime, byte[] bytes) {
            this.status = status;
            this.mime = mime;
            this.bytes = bytes;
        }

        static Res json(int status, Object body) {
            return new Res(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        static Res error(int status, String detail) {
            return json(status, obj("detail", detail));
        }

        static Res empty(int status) {
            return new Res(status, "text/plain", new byte[0]);
        }

        NanoHTTPD.Response toResponse() {
            NanoHTTPD.Response.IStatus st = NanoHTTPD.Response.Status.lookup(status);
            if (st == null)
                st = new NanoHTTPD.Response.IStatus() {
                    @Override
                    public String getDescription() {
                        return status + " " + (status == 455 ? "Unable To Send" : "Error");
                    }

                    @Override
                    public int getRequestStatus() {
                        return status;
                    }
                };
            return NanoHTTPD.newFixedLengthResponse(st, mime, new ByteArrayInputStream(bytes), bytes.length);
        }
    }
}
