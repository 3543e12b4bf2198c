// Stand-in for a Teracom TCW controller (TCW240B, TCW181B-CM or TCW122B-CM), which can't be had here.
// It answers GET /status.xml with the given status file, read afresh on each request, with the relay
// states that earlier commands set: ?rN=1 switches relay N on, ?rN=0 off, any other value flips it.
// With USER:PASSWORD, a request without those HTTP Basic credentials gets 401.
// Run: java stubs/TcwDevice.java PORT STATUS_XML [USER:PASSWORD]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TcwDevice {

    private final Path statusFile;
    private final String authorization;
    private final Map<Integer, Boolean> relays = new TreeMap<>();

    TcwDevice(Path statusFile, String credentials) {
        this.statusFile = statusFile;
        this.authorization = credentials == null ? null
                : "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        TcwDevice device = new TcwDevice(Path.of(args[1]), args.length > 2 ? args[2] : null);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/status.xml", device::handle);
        server.start();
        System.out.println("TCW device stand-in on 127.0.0.1:" + port + " serving " + args[1]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"TCW\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        String xml = Files.readString(statusFile);
        for (Map.Entry<Integer, Boolean> relay : relays.entrySet()) {
            xml = setRelay(xml, relay.getKey(), relay.getValue());
        }
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                Matcher command = Pattern.compile("r(\\d+)=(.*)").matcher(param);
                if (command.matches()) {
                    int n = Integer.parseInt(command.group(1));
                    String value = command.group(2);
                    boolean on = value.equals("1") || (!value.equals("0") && !isOn(xml, n));
                    relays.put(n, on);
                    xml = setRelay(xml, n, on);
                }
            }
        }
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // TCW240B: <RN>...<value>ON|OFF</value><valuebin>1|0</valuebin>...</RN>; the others: <RelayN>ON|OFF</RelayN>
    private static Matcher relayMatcher(String xml, int n) {
        Matcher m = Pattern.compile("(<R" + n + ">.*?<value>)([^<]*)(</value>.*?<valuebin>)([^<]*)(</valuebin>)", Pattern.DOTALL).matcher(xml);
        return m.find() ? m : Pattern.compile("(<Relay" + n + ">)([^<]*)(</Relay" + n + ">)").matcher(xml);
    }

    private static boolean isOn(String xml, int n) {
        Matcher m = relayMatcher(xml, n);
        if (m.groupCount() == 5) {
            return m.group(4).trim().equals("1");
        }
        return m.find() && m.group(2).trim().equals("ON");
    }

    private static String setRelay(String xml, int n, boolean on) {
        Matcher m = relayMatcher(xml, n);
        String state = on ? "ON" : "OFF";
        if (m.groupCount() == 5) {
            return m.replaceFirst("$1" + state + "$3" + (on ? "1" : "0") + "$5");
        }
        return m.replaceFirst("$1" + state + "$3");
    }
}
