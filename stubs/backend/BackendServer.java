// Stand-in for the app's backend server (v3.service-host/v3.sync-server/v3.api .example and the connectivity check),
// reached through the JVM's HTTP proxy setting: client accounts and starting data from demo.sql, SQL relay, images.
package backend;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * A plain socket server rather than com.sun.net.httpserver: the app's isOnline() request line through a proxy is
 * "GET http://connectivity-check.example HTTP/1.1" (empty path), which HttpServer rejects with 404 before any handler.
 * One connection at a time, one request per connection. The data file is the system property backend.data, default
 * stubs/backend/demo.sql: lines "-- account name password", the other non-comment lines are client_init's SQL.
 */
public class BackendServer {

    private static final Pattern FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern INSERT_ID = Pattern.compile("(?is)\\s*insert\\s+into\\s+(\\w+)\\s*\\(\\s*id\\s*,.*?\\bvalues\\s*\\(\\s*'?(\\d+)");
    private static final Pattern ACK = Pattern.compile("values \\((\\d+),'(.*)'\\)");
    private static final Pattern IMAGE = Pattern.compile("/([^/]+)/data/(items/\\d+|categories/\\d+|misc/printerheaderlogo)\\.png");
    private static final String OK = "{\"success\":1}";
    private static final String FAILED = "{\"success\":0}";

    private final ServerSocket serverSocket;
    private Thread thread;
    private final Map<String, String> accounts = new HashMap<>();
    private final List<String> initSql = new ArrayList<>();
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();

    /** Per client: device names, the relay log of send_sql statements (entry number = index + 1), acks per device. */
    private static class Client {
        final Map<String, String> deviceNames = new HashMap<>();
        final List<Entry> log = new ArrayList<>();
        final Set<String> acks = new HashSet<>();
    }

    private static class Entry {
        final String deviceId, table, sql;

        Entry(String deviceId, String table, String sql) {
            this.deviceId = deviceId;
            this.table = table;
            this.sql = sql;
        }
    }

    public BackendServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("backend.data", "stubs/backend/demo.sql")), StandardCharsets.UTF_8)) {
            if (line.startsWith("-- account ")) {
                accounts.put(line.split(" ")[2], line.split(" ")[3]);
            } else if (!line.isBlank() && !line.startsWith("--")) {
                initSql.add(line);
            }
        }
        images.put("items", png(0xE08030));
        images.put("categories", png(0x3070C0));
        images.put("misc", png(0x000000));
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080).start();
    }

    public void start() {
        thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (Socket socket = serverSocket.accept()) {
                    serve(socket);
                } catch (Exception e) {
                    if (!serverSocket.isClosed()) {
                        System.out.println("error: " + e);
                    }
                }
            }
        }, "BackendServer");
        thread.start();
        System.out.println("backend listening on 127.0.0.1:" + serverSocket.getLocalPort());
    }

    public void stop() throws IOException, InterruptedException {
        serverSocket.close();
        thread.join();
    }

    private void serve(Socket socket) throws Exception {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        int length = 0;
        for (String header; !(header = readLine(in)).isEmpty(); ) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        String path = URI.create(requestLine[1]).getPath();
        Matcher image = IMAGE.matcher(path);
        String status = "200 OK";
        String note = "";
        byte[] reply;
        if (requestLine[0].equals("POST") && path.matches("/[^/]+/send")) {
            Map<String, String> request = new HashMap<>();
            for (Matcher field = FIELD.matcher(body); field.find(); ) {
                request.put(unescape(field.group(1)), unescape(field.group(2)));
            }
            note = " tag=" + request.get("tag") + " device=" + request.get("device_id");
            reply = send(path.split("/")[1], request).getBytes(StandardCharsets.UTF_8);
        } else if (requestLine[0].equals("GET") && (path.isEmpty() || path.equals("/"))) {
            reply = "online".getBytes(StandardCharsets.UTF_8);
        } else if (requestLine[0].equals("GET") && image.matches() && accounts.containsKey(image.group(1))) {
            reply = images.get(image.group(2).split("/")[0]);
        } else {
            status = "404 Not Found";
            reply = "not found".getBytes(StandardCharsets.UTF_8);
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply);
        out.flush();
        System.out.println(requestLine[0] + " " + requestLine[1] + note + " -> " + status + ", " + reply.length + " bytes");
    }

    private String send(String clientName, Map<String, String> request) throws Exception {
        Client client = clients.computeIfAbsent(clientName, name -> new Client());
        String deviceId = request.get("device_id");
        switch (String.valueOf(request.get("tag"))) {
            case "validate_device_name":
                for (Map.Entry<String, String> device : client.deviceNames.entrySet()) {
                    if (device.getValue().equals(request.get("device_name")) && !Objects.equals(device.getKey(), deviceId)) {
                        return FAILED;
                    }
                }
                client.deviceNames.put(deviceId, request.get("device_name"));
                return OK;
            case "client_login":
                return accounts.containsKey(request.get("client_name")) && md5(accounts.get(request.get("client_name"))).equals(request.get("client_password")) ? OK : FAILED;
            case "client_init":
                if (!accounts.containsKey(clientName)) {
                    return FAILED;
                }
                List<String> sql = new ArrayList<>();
                for (String statement : initSql) {
                    sql.add(quote(base64(statement)));
                }
                return "{\"success\":1,\"sql\":[" + String.join(",", sql) + "]}";
            case "get_max":
                Integer max = null;
                for (Entry entry : client.log) {
                    Matcher insert = INSERT_ID.matcher(entry.sql);
                    if (Objects.equals(entry.deviceId, deviceId) && insert.lookingAt() && insert.group(1).equalsIgnoreCase(request.get("table_name"))) {
                        max = Math.max(max == null ? 0 : max, Integer.parseInt(insert.group(2)));
                    }
                }
                return "{\"success\":1,\"max\":" + max + "}";
            case "send_sql":
                String statement = new String(Base64.getMimeDecoder().decode(request.get("sql")), StandardCharsets.UTF_8);
                if ("resql".equals(request.get("table_name"))) {
                    Matcher ack = ACK.matcher(statement);
                    if (ack.find()) {
                        client.acks.add(ack.group(2) + " " + ack.group(1));
                    }
                } else {
                    client.log.add(new Entry(deviceId, request.get("table_name"), statement));
                }
                return OK;
            case "get_sql":
                List<String> sqls = new ArrayList<>(), reSqls = new ArrayList<>(), sqlIds = new ArrayList<>(), deviceIds = new ArrayList<>();
                for (int i = 0; i < client.log.size(); i++) {
                    Entry entry = client.log.get(i);
                    if (!Objects.equals(entry.deviceId, deviceId) && !"CLIENT_LOG".equals(entry.table) && !client.acks.contains(deviceId + " " + (i + 1))) {
                        sqls.add(quote(base64(entry.sql)));
                        reSqls.add(quote(base64("insert into sql_store_dirty (sql_store_id, device_id) values (" + (i + 1) + ",'" + deviceId + "')")));
                        sqlIds.add(String.valueOf(i + 1));
                        deviceIds.add(quote(String.valueOf(entry.deviceId)));
                    }
                }
                return "{\"success\":1,\"sql\":[" + String.join(",", sqls) + "],\"re_sql\":[" + String.join(",", reSqls)
                        + "],\"sql_id\":[" + String.join(",", sqlIds) + "],\"device_id\":[" + String.join(",", deviceIds) + "]}";
            case "stand":
                return OK;
            default:
                return FAILED;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
