/*
 * Fetches a controller's status over HTTP and turns it into a TController. requestStatus sends a
 * GET for /status.xml, optionally with a command query and HTTP Basic credentials, picks a Parser
 * by the model name found in the returned XML, and stamps the result with the IP and port it used.
 * getStatus and toggleRelay both go through it, so status reads and commands share the same
 * timeouts, authentication and parsing. Every failure is logged and returned as null rather than
 * thrown.
 */
package cc.calridex.parser;

import cc.calridex.model.CommandStruct;
import cc.calridex.model.TController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks HTTP to the TCW controllers: reads their status.xml and sends them relay commands.
 */
public class Monitor {

    private final static Logger Log = LoggerFactory.getLogger(Monitor.class);

    private static final int TIMEOUT_MS = 5000;

    /**
     * Returns the model named in a status XML: the text of <DeviceName> (TCW240B)
     * or of <Device> (TCW181B-CM, TCW122B-CM), or TController.MODEL_UNKNOWN.
     */
    public static String detectDeviceName(String xml) {
        String[] tags = {"DeviceName", "Device"};
        for (String tag : tags) {
            int start = xml.indexOf("<" + tag + ">");
            // When the opening tag is missing, start is -1 and indexOf searches from the
            // beginning, so the start >= 0 check is what rejects that case. Example: for
            // "<Device>TCW181B-CM</Device>", start is 0, the name begins at 0 + 6 + 2 = 8, and the
            // result is TCW181B-CM.
            int end = xml.indexOf("</" + tag + ">", start);
            if (start >= 0 && end > start) {
                return xml.substring(start + tag.length() + 2, end).trim();
            }
        }
        return TController.MODEL_UNKNOWN;
    }

    public static TController getStatus(String ip, String port, String username, String password, boolean unused) {
        // An empty query makes this a plain status read with no command.
        return requestStatus(ip, port, "", username, password);
    }

    /**
     * Sends the command's key=value to the controller (toggle and pulse alike) and
     * returns the status it answers with, or null when the command failed.
     */
    public static TController toggleRelay(CommandStruct command) {
        String query = "?" + command.getKey() + "=" + command.getValue();
        return requestStatus(command.getTargetIp(), command.getTargetPort(), query, command.getUsername(), command.getPassword());
    }

    private static TController requestStatus(String ip, String port, String query, String username, String password) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("http://" + ip + ":" + port + "/status.xml" + query).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (username != null && username.length() > 0) {
                String credentials = username + ":" + (password == null ? "" : password);
                conn.setRequestProperty("Authorization", "Basic "
                        + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            // getResponseCode sends the request and returns an HTTP error code instead of
            // throwing, whereas getInputStream would throw on it, so the code is checked before
            // the body is read.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.warn("Controller " + ip + ":" + port + " answered HTTP " + status);
                return null;
            }
            String xml;
            try (InputStream in = conn.getInputStream()) {
                xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String deviceName = detectDeviceName(xml);
            // The parser is chosen by the model named in the body, not by anything the caller
            // passes in.
            Parser parser = ParserFactory.createParser(deviceName);
            if (parser == null) {
                Log.warn("Controller " + ip + ":" + port + " is of an unsupported model: " + deviceName);
                return null;
            }
            // An exception from the parser falls to the catch below and becomes null; a null from
            // the parser is passed on unchanged.
            TController result = parser.parse(xml.trim());
            if (result != null) {
                result.setDeviceIp(ip);
                result.setDevicePort(port);
            }
            return result;
        } catch (Exception e) {
            Log.warn("No status from controller " + ip + ":" + port + ": " + e);
            return null;
        } finally {
            // Runs on every path, including the early null returns above.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
