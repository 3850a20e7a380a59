/*
 * Stand-in for the Watch app's backend, which can't be had here: only what the app calls, with
 * answers computed from its data file (stubs/backend/data.json) and what it was sent. HTTPS on one
 * port (443 by default), reached by the app's fixed hosts through the run's hosts file and trust
 * store; built on OkHttp MockWebServer (HTTP, TLS, WebSocket).
 *
 *   POST /api/account/passwordless          {phoneNumber} texts a one-time code (printed, and kept
 *                                            in the outbox); {phoneNumber, verificationCode} signs in
 *   GET  /api/account/token/refresh?refreshToken=  new tokens for a refresh token it issued
 *   GET  /api/v1/residents, /api/v1/residents/picture, /api/v1/users/profile   (Bearer token)
 *   GET  /multimedia/locales.zip, /multimedia/sounds.zip
 *   SignalR hub /signalr/notification/hub (negotiate + WebSocket, JSON protocol): "receiveAlert"
 *   POST /stand-in/alerts {residentId, code, status}: opens or closes an alert and tells the hub
 *   GET  /watch/output-metadata.json, /watch/Watch.apk
 *
 * Start it alone: mvn -q test-compile exec:java -Dexec.mainClass=standin.Backend -Dexec.classpathScope=test
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend extends Dispatcher {
    public static final String HOST = "auth-dev.watchapp.example";
    private static final String HUB = "/signalr/notification/hub";
    private static final char RS = 0x1e;
    /** Alert statuses in the order of their numeric codes on the hub. */
    private static final List<String> STATUSES = List.of("open", "handling", "done", "canceled", "updated", "handlingUpdated", "reset", "replaces");

    private final JSONObject data;
    private final MockWebServer server = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();            // phone -> code it texted
    private final Map<String, Session> accessTokens = new HashMap<>();
    private final Map<String, JSONObject> refreshTokens = new HashMap<>();
    /** The hub's open connections. */
    public final Set<WebSocket> hubClients = ConcurrentHashMap.newKeySet();
    /**
     * Keep-alive pings go out every 10 s to all hub connections at once from one timer. An ASP.NET
     * Core SignalR server keeps a separate 15 s default interval for each connection.
     */
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor();
    /** The texts it sent, as "phone: code". */
    public final List<String> outbox = new ArrayList<>();
    /** Paths that answer 503, as a backend that is partly down. */
    public final Set<String> down = ConcurrentHashMap.newKeySet();

    public Backend(Path dataFile) throws IOException, JSONException {
        data = new JSONObject(Files.readString(dataFile));
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(Path.of("stubs/backend/data.json"));
        backend.start(Integer.getInteger("standin.port", 443));
        System.out.println("Backend stand-in on " + backend.baseUrl() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    public void start(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stand-in.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
        // the client closes a hub connection that hears nothing for 30 s
        pinger.scheduleAtFixedRate(() -> broadcast("{\"type\":6}" + RS), 10, 10, TimeUnit.SECONDS);
    }

    public void stop() throws IOException {
        pinger.shutdownNow();
        for (WebSocket ws : hubClients)
            ws.close(1000, null);
        server.shutdown();
    }

    /** The region url put into tokens: where the app finds the API, the files and the hub. */
    public String baseUrl() {
        return "https://" + HOST + (server.getPort() == 443 ? "" : ":" + server.getPort()) + "/";
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getRequestUrl().encodedPath();
            String method = request.getMethod();
            if (down.contains(path))
                return new MockResponse().setResponseCode(503);
            if (method.equals("POST") && path.equals("/api/account/passwordless"))
                return passwordless(new JSONObject(request.getBody().readUtf8()));
            if (path.equals("/api/account/token/refresh"))
                return refresh(request.getRequestUrl().queryParameter("refreshToken"));
            if (path.equals("/watch/output-metadata.json"))
                return json(new JSONObject().put("version", 3).put("applicationId", "com.lannodor.watch_user")
                        .put("elements", new JSONArray().put(new JSONObject(data.getJSONObject("update").toString())
                                .put("type", "SINGLE").put("outputFile", "Watch.apk"))));
            if (path.equals("/watch/Watch.apk"))
                return file(zip(Map.of("update.txt", data.getJSONObject("update").toString().getBytes(StandardCharsets.UTF_8))));
            if (method.equals("POST") && path.equals("/stand-in/alerts"))
                return alertEvent(new JSONObject(request.getBody().readUtf8()));
            if (path.equals("/multimedia/locales.zip")) // fetched by the DownloadManager, with no token
                return file(locales());
            if (path.equals("/multimedia/sounds.zip"))
                return file(sounds());
            JSONObject user = user(request);
            if (user == null)
                return new MockResponse().setResponseCode(401);
            switch (path) {
                case "/api/v1/residents":
                    return json(residents());
                case "/api/v1/residents/picture":
                    return json(pictures());
                case "/api/v1/users/profile":
                    JSONObject profile = new JSONObject().put("phoneNumber", user.getString("phoneNumber"))
                            .put("language", user.getString("language"));
                    if ("role".equals(request.getRequestUrl().queryParameter("include")))
                        profile.put("role", user.getString("role"));
                    return json(profile);
                // Negotiate is answered for any HTTP method and always reports version 1, with the
                // connection token equal to the connection id. An ASP.NET Core SignalR server maps
                // negotiate to POST only and gives a separate token from the id.
                case HUB + "/negotiate":
                    String id = UUID.randomUUID().toString();
                    return json(new JSONObject().put("negotiateVersion", 1).put("connectionId", id).put("connectionToken", id)
                            .put("availableTransports", new JSONArray().put(new JSONObject().put("transport", "WebSockets")
                                    .put("transferFormats", new JSONArray().put("Text").put("Binary")))));
                case HUB:
                    // The WebSocket upgrade is granted without checking the connection token from
                    // negotiate (the id query parameter). An ASP.NET Core SignalR server rejects
                    // an upgrade that lacks a known token.
                    return new MockResponse().withWebSocketUpgrade(new HubListener());
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (JSONException | IOException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }

    private MockResponse passwordless(JSONObject body) throws JSONException {
        String phone = body.optString("phoneNumber");
        JSONObject user = null;
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("phoneNumber").equals(phone))
                user = users.getJSONObject(i);
        if (user == null)
            return new MockResponse().setResponseCode(404);
        if (!body.has("verificationCode")) {
            String code = String.format("%06d", random.nextInt(1_000_000));
            codes.put(phone, code);
            outbox.add(phone + ": " + code);
            System.out.println("[backend stand-in] SMS to " + phone + ": your code is " + code);
            return json(new JSONObject());
        }
        if (!body.getString("verificationCode").equals(codes.get(phone)))
            return new MockResponse().setResponseCode(401);
        codes.remove(phone);
        return json(tokens(user));
    }

    private MockResponse refresh(String refreshToken) throws JSONException {
        JSONObject user = refreshTokens.remove(refreshToken);
        return user == null ? new MockResponse().setResponseCode(401) : json(tokens(user));
    }

    private JSONObject tokens(JSONObject user) throws JSONException {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        long expiresIn = data.getLong("expiresIn");
        accessTokens.put(access, new Session(user, System.currentTimeMillis() + expiresIn * 1000));
        refreshTokens.put(refresh, user);
        return new JSONObject().put("accessToken", access).put("refreshToken", refresh).put("expiresIn", expiresIn)
                .put("region", new JSONObject().put("url", baseUrl()).toString());
    }

    private JSONObject user(RecordedRequest request) {
        String auth = request.getHeader("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        Session session = accessTokens.get(token);
        return session != null && session.expiresAt > System.currentTimeMillis() ? session.user : null;
    }

    private JSONObject resident(String id) throws JSONException {
        JSONArray residents = data.getJSONArray("residents");
        for (int i = 0; i < residents.length(); i++)
            if (residents.getJSONObject(i).getString("id").equals(id))
                return residents.getJSONObject(i);
        return null;
    }

    private JSONObject residents() throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray residents = data.getJSONArray("residents");
        for (int i = 0; i < residents.length(); i++) {
            JSONObject r = residents.getJSONObject(i);
            JSONArray alerts = new JSONArray();
            for (int a = 0; a < r.getJSONArray("alerts").length(); a++) {
                JSONObject alert = r.getJSONArray("alerts").getJSONObject(a);
                alerts.put(new JSONObject().put("self", new JSONObject().put("id", alert.getString("code")))
                        .put("status", alert.getString("status")));
            }
            items.put(new JSONObject().put("self", new JSONObject().put("id", r.getString("id")))
                    .put("firstName", r.getString("firstName")).put("lastName", r.getString("lastName"))
                    .put("alerts", alerts).put("devices", r.getJSONArray("devices")));
        }
        return new JSONObject().put("totalCount", items.length()).put("items", items);
    }

    /** Each resident's picture: a PNG in its colour, or null where it has none. */
    private JSONObject pictures() throws JSONException, IOException {
        JSONArray items = new JSONArray();
        JSONArray residents = data.getJSONArray("residents");
        for (int i = 0; i < residents.length(); i++) {
            JSONObject r = residents.getJSONObject(i);
            Object picture = JSONObject.NULL;
            if (!r.isNull("picture")) {
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = image.getGraphics();
                g.setColor(java.awt.Color.decode(r.getString("picture")));
                g.fillRect(0, 0, 32, 32);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                picture = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
            }
            items.put(new JSONObject().put("self", new JSONObject().put("id", r.getString("id"))).put("picture", picture));
        }
        return new JSONObject().put("items", items);
    }

    /** locales.zip: <lang>/monitor.json with the text of every alert code. */
    private byte[] locales() throws JSONException, IOException {
        Map<String, byte[]> entries = new HashMap<>();
        JSONObject locales = data.getJSONObject("locales");
        for (String lang : locales.keySet())
            entries.put(lang + "/monitor.json", new JSONObject().put("alerts", locales.getJSONObject(lang)).toString().getBytes(StandardCharsets.UTF_8));
        return zip(entries);
    }

    /** sounds.zip: <lang>/<code>.mp3 for every alert code, each half a second of silent MP3 frames. */
    private byte[] sounds() throws JSONException, IOException {
        byte[] mp3 = new byte[417 * 19];
        for (int f = 0; f < 19; f++) { // MPEG-1 layer III, 128 kbit/s, 44.1 kHz, mono: 417-byte frames
            mp3[f * 417] = (byte) 0xFF;
            mp3[f * 417 + 1] = (byte) 0xFB;
            mp3[f * 417 + 2] = (byte) 0x90;
            mp3[f * 417 + 3] = (byte) 0xC4;
        }
        Map<String, byte[]> entries = new HashMap<>();
        JSONObject locales = data.getJSONObject("locales");
        for (String lang : locales.keySet())
            for (String code : locales.getJSONObject(lang).keySet())
                entries.put(lang + "/" + code + ".mp3", mp3);
        return zip(entries);
    }

    /** A zip of the entries, with an entry for each folder before its files, as zip tools write it. */
    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Set<String> folders = new java.util.HashSet<>();
            for (Map.Entry<String, byte[]> e : new java.util.TreeMap<>(entries).entrySet()) {
                String folder = e.getKey().substring(0, e.getKey().lastIndexOf('/') + 1);
                if (!folder.isEmpty() && folders.add(folder)) {
                    zip.putNextEntry(new ZipEntry(folder));
                    zip.closeEntry();
                }
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Opens ("open"), closes ("done", "canceled") or repeats ("replaces") an alert and sends it to the hub. */
    private MockResponse alertEvent(JSONObject body) throws JSONException {
        JSONObject resident = resident(body.getString("residentId"));
        String code = body.getString("code");
        String status = body.getString("status");
        if (resident == null || !STATUSES.contains(status))
            return new MockResponse().setResponseCode(404);
        JSONArray alerts = resident.getJSONArray("alerts");
        if (status.equals("open"))
            alerts.put(new JSONObject().put("code", code).put("status", status));
        else if (!status.equals("replaces"))
            for (int i = 0; i < alerts.length(); i++)
                if (alerts.getJSONObject(i).getString("code").equals(code) && alerts.getJSONObject(i).getString("status").equals("open")) {
                    alerts.getJSONObject(i).put("status", status);
                    break;
                }
        JSONArray devices = resident.getJSONArray("devices");
        JSONObject event = new JSONObject().put("status", String.valueOf(STATUSES.indexOf(status)))
                .put("patientId", resident.getString("id")).put("alertToken", code)
                .put("firstName", resident.getString("firstName")).put("lastName", resident.getString("lastName"))
                .put("room", devices.length() > 0 ? devices.getJSONObject(0).getString("room") : JSONObject.NULL)
                .put("bed", devices.length() > 0 ? devices.getJSONObject(0).getString("bed") : JSONObject.NULL)
                .put("title", code);
        broadcast(new JSONObject().put("type", 1).put("target", "receiveAlert")
                .put("arguments", new JSONArray().put(event)).toString() + RS);
        return json(event);
    }

    private void broadcast(String message) {
        for (WebSocket ws : hubClients)
            ws.send(message);
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse file(byte[] body) {
        return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(body));
    }

    /** The user that an access token was issued to, and when it expires. */
    private record Session(JSONObject user, long expiresAt) {
    }

    /** One hub connection: answers the JSON protocol handshake, then gets the alert events. */
    private class HubListener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            onMessage(ws, bytes.utf8()); // the Java client sends binary frames
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            // A handshake is recognised only by the text containing "protocol"; the protocol name
            // and version are never checked, and the reply is always an empty (successful)
            // handshake response. An ASP.NET Core SignalR server answers an unsupported protocol
            // with an error and closes. Every later client message, including pings, invocations
            // and close messages, is ignored here, and a silent client is never timed out, unlike
            // on a real hub.
            if (text.contains("\"protocol\"")) {
                ws.send("{}" + RS);
                hubClients.add(ws);
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            hubClients.remove(ws);
            ws.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            hubClients.remove(ws);
        }
    }
}
