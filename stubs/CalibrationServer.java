/*
 * Replacement for the calibration server, which can't be had here. Over TLS, with the certificate
 * the build makes for www.calibration.example (target/tls/server.p12):
 * - POST /setting/get_Calibration on port 6443 answers whether uu_id is a registered sensor (one
 *   address a line in its list file) for the app id sensorapp;
 * - POST /vr_running/calibration_Save on port 8743 stores each upload, with all its fields as the
 *   form sent them, as one line of calibration_Save.txt in the folder its caller names.
 * stubs/hosts points the name at this machine.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CalibrationServer {
    private final Path sensors;
    private final Path uploads;
    private final HttpsServer check;
    private final HttpsServer save;

    /** Serves the sensors listed in the file sensors and stores uploads in the folder uploadDir. */
    public CalibrationServer(Path sensors, Path uploadDir) throws Exception {
        this.sensors = sensors;
        Files.createDirectories(uploadDir);
        this.uploads = uploadDir.resolve("calibration_Save.txt");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/tls/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        check = HttpsServer.create(new InetSocketAddress(6443), 0);
        check.setHttpsConfigurator(new HttpsConfigurator(tls));
        check.createContext("/setting/get_Calibration", this::getCalibration);
        save = HttpsServer.create(new InetSocketAddress(8743), 0);
        save.setHttpsConfigurator(new HttpsConfigurator(tls));
        save.createContext("/vr_running/calibration_Save", this::calibrationSave);
        check.start();
        save.start();
    }

    public void stop() {
        check.stop(0);
        save.stop(0);
    }

    private void getCalibration(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> form = form(exchange);
            if (!"sensorapp".equals(form.get("id"))) {
                answer = "{\"result\":\"F\",\"reason\":\"service_err_002\"}";
            } else if (Files.readAllLines(sensors).stream().map(String::trim).anyMatch(line -> line.equalsIgnoreCase(form.get("uu_id")))) {
                answer = "{\"result\":\"S\"}";
            } else {
                answer = "{\"result\":\"F\",\"reason\":\"service_err_001\"}";
            }
        } catch (IOException e) {
            answer = "{\"result\":\"F\",\"reason\":\"service_err_000\"}";
        }
        reply(exchange, answer);
    }

    private void calibrationSave(HttpExchange exchange) throws IOException {
        String record = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            Files.writeString(uploads, record + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        reply(exchange, "{\"result\":\"S\"}");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = (json + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
