package server;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's backend (its REST server, MQTT broker, web host and picture storage are
 * not to be had): starts the replacement backend in this process on free loopback ports and
 * points the app's settings (system properties, see application.conf) at it. The REST server
 * (Rest) and the web host share one HTTP port, the picture storage (the S3 API's path-style PUT
 * and GET) has its own, and the MQTT broker is Moquette.
 */
public class Backend {

    private static final String[] SETTINGS = {"server.secure.url", "server.url", "server.domain.url", "broker.url", "aws.s3.endpoint"};

    public final Store store;
    public final Rest rest;
    private final Server broker = new Server();
    private final Mqtt mqtt;
    private final HttpServer http;
    private final HttpServer storage;
    /** The uploaded pictures, by "bucket/key". */
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    /** The requests answered, as "METHOD path -> status". */
    private final List<String> answered = new CopyOnWriteArrayList<>();

    private Backend() throws Exception {
        Config settings = ConfigFactory.load();
        String restPath = settings.getString("server.rest.path");
        String rest2Path = settings.getString("server.rest2.path");
        store = new Store();

        Properties brokerSettings = new Properties();
        brokerSettings.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "localhost");
        brokerSettings.setProperty(BrokerConstants.PORT_PROPERTY_NAME, "0");
        brokerSettings.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        brokerSettings.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        brokerSettings.setProperty(BrokerConstants.IMMEDIATE_BUFFER_FLUSH_PROPERTY_NAME, "true");
        broker.startServer(new MemoryConfig(brokerSettings), Collections.emptyList());
        // the bound port is recorded by the broker's own thread, a moment after the start (a read
        // while that thread writes it throws, and is tried again)
        long end = System.currentTimeMillis() + 10000;
        int brokerPort = 0;
        while (brokerPort == 0 && System.currentTimeMillis() < end) {
            try {
                brokerPort = broker.getPort();
            } catch (ConcurrentModificationException recording) {
            }
            Thread.yield();
        }
        String brokerUrl = "tcp://localhost:" + brokerPort;
        mqtt = new Mqtt(brokerUrl);
        rest = new Rest(store, mqtt);

        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(restPath + "/")) {
                rest.handle(exchange, path.substring(restPath.length() + 1));
            } else if (path.startsWith(rest2Path + "/")) {
                rest.handle(exchange, path.substring(rest2Path.length() + 1));
            } else if (path.startsWith("/web/")) {
                web(exchange, path.substring("/web/".length()));
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
            answered(exchange);
        });
        http.start();
        storage = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        storage.createContext("/", exchange -> {
            storage(exchange);
            answered(exchange);
        });
        storage.start();

        String url = "http://localhost:" + http.getAddress().getPort();
        String[] values = {url, url, url + "/web", brokerUrl, "http://localhost:" + storage.getAddress().getPort()};
        for (int i = 0; i < SETTINGS.length; i++) {
            System.setProperty(SETTINGS[i], values[i]);
        }
        ConfigFactory.invalidateCaches();
    }

    /** Starts the backend and points the app's settings at it. */
    public static Backend start() throws Exception {
        return new Backend();
    }

    public void stop() throws Exception {
        http.stop(0);
        storage.stop(0);
        mqtt.close();
        broker.stopServer();
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
        ConfigFactory.invalidateCaches();
    }

    /** The requests answered so far (REST, web host, storage), as "METHOD path -> status". */
    public List<String> answered() {
        return List.copyOf(answered);
    }

    private void answered(HttpExchange exchange) {
        answered.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + exchange.getResponseCode());
    }

    /**
     * The web host: the channel, moment and sound pictures, the sounds and the tutorial video, each
     * a placeholder from the seed folder.
     */
    private void web(HttpExchange exchange, String path) throws IOException {
        String file = null;
        String type = "image/png";
        if (path.startsWith("channels/")) {
            file = "channel.png";
        } else if (path.startsWith("images/")) {
            file = "moment.png";
        } else if (path.startsWith("sounds/") && soundListed(path)) {
            boolean media = path.endsWith(".mp3");
            file = media ? "sound.mp3" : "sound.png";
            type = media ? "audio/mpeg" : type;
        } else if (path.equals("videos/tutorial.mp4")) {
            file = "tutorial.mp4";
            type = "video/mp4";
        }
        if (file == null) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        try (InputStream in = Backend.class.getResourceAsStream("seed/" + file)) {
            send(exchange, 200, in.readAllBytes(), type);
        }
    }

    private boolean soundListed(String path) {
        String name = path.substring("sounds/".length()).replaceAll("\\.(png|mp3)$", "");
        for (JsonElement sound : store.seed.getAsJsonArray("sounds")) {
            if (sound.getAsJsonObject().get("soundName").getAsString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The picture storage: a PUT stores the object at /bucket/key, a GET gives it back. */
    private void storage(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(1);
        if (exchange.getRequestMethod().equals("PUT")) {
            byte[] picture;
            try (InputStream in = exchange.getRequestBody()) {
                picture = in.readAllBytes();
            }
            pictures.put(key, picture);
            try {
                // the S3 client checks the upload against the ETag, the MD5 of what was stored
                String etag = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(picture));
                exchange.getResponseHeaders().add("ETag", "\"" + etag + "\"");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            send(exchange, 200, new byte[0], "text/plain");
        } else {
            byte[] picture = pictures.get(key);
            send(exchange, picture == null ? 404 : 200, picture == null ? new byte[0] : picture, "image/jpeg");
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
