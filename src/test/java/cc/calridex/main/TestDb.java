/*
 * Shared test setup. It resets the tables through PooledDataSource and inserts controllers and
 * sensors with fixed defaults. It also starts stubs/TcwDevice.java as a child JVM on a free port.
 * update and one run parameterized SQL, binding args in order. controller and sensor return the
 * generated id so that tests can chain them. All rows belong to user 1, created by clear, which
 * also fills controllers_model so that controller() can find models by title.
 */
package cc.calridex.main;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: rows in the tcw_work database that db/start-db.sh starts, and the TCW device
 * stand-in of stubs/ run on a free local port.
 */
public class TestDb {

    public static void clear() throws Exception {
        // Deletes run from history, push and queue rows down to users, so rows that refer to
        // others go before the rows they refer to.
        for (String table : new String[] {"sensors_history", "push_status", "queue", "sensors", "controllers", "controllers_model", "users"}) {
            update("DELETE FROM " + table);
        }
        // User 1, with credit 0, owns every controller that controller() inserts and adds nothing
        // to a credit sum.
        update("INSERT INTO users (user_id, username, credit) VALUES (1, 'test', 0)");
        // TCG120 has no parser, but the watchdog test needs it as a model.
        update("INSERT INTO controllers_model (title) VALUES ('TCW240B'), ('TCW181B-CM'), ('TCW122B-CM'), ('TCG120')");
    }

    public static long update(String sql, Object... args) throws Exception {
        // RETURN_GENERATED_KEYS lets an insert return its new id. Statements that create no key
        // return 0.
        try (Connection conn = PooledDataSource.instance().getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC placeholders are numbered from 1.
                stmt.setObject(i + 1, args[i]);
            }
            stmt.executeUpdate();
            ResultSet keys = stmt.getGeneratedKeys();
            return keys.next() ? keys.getLong(1) : 0;
        }
    }

    /** The first column of the first row, or null when there is none. */
    public static String one(String sql, Object... args) throws Exception {
        try (Connection conn = PooledDataSource.instance().getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                stmt.setObject(i + 1, args[i]);
            }
            ResultSet rs = stmt.executeQuery();
            // getString also turns counts into text, so tests compare with strings such as "3".
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A controller at 127.0.0.1:port with copy_sensor = 1; type '1' server mode, '2' client mode. */
    public static long controller(String type, String model, int port, String username, String password, int refreshRate) throws Exception {
        // INSERT … SELECT finds the model id by title, so an unknown title inserts nothing and
        // returns 0. The port is bound twice: once as a number inside CONCAT (port 40100 gives
        // 'client-40100') and once as text for the port column. authentication is '1' only when a
        // username is given.
        return update("INSERT INTO controllers (user_id, controller_model_id, controller_type, controller_client_id, controller_client_key,"
                + " ip_address, port, username, password, authentication, refresh_rate, copy_sensor)"
                + " SELECT 1, controller_model_id, ?, CONCAT('client-', ?), 'key', '127.0.0.1', ?, ?, ?, ?, ?, 1 FROM controllers_model WHERE title = ?",
                type, port, String.valueOf(port), username, password, username == null ? "0" : "1", refreshRate, model);
    }

    /** A sensor with both values active. */
    public static long sensor(long controllerId, String sensorKey) throws Exception {
        return update("INSERT INTO sensors (controller_id, sensor_key, title, value1_status, value2_status) VALUES (?, ?, 'title', '1', '1')",
                controllerId, sensorKey);
    }

    public static int freePort() throws Exception {
        // Binding port 0 lets the OS choose a free port. The socket is closed again so the device
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts stubs/TcwDevice.java serving stubs/status-MODEL.xml and waits until it listens. */
    public static Process startDevice(int port, String model, String credentials) throws Exception {
        // Uses the JVM running the tests to launch the single-file source directly, with no
        // compile step.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>(Arrays.asList(java, "stubs/TcwDevice.java", String.valueOf(port), "stubs/status-" + model + ".xml"));
        if (credentials != null) {
            command.add(credentials);
        }
        // inheritIO sends the device's output to the test console.
        Process device = new ProcessBuilder(command).inheritIO().start();
        // Tries to connect every 100 ms, up to 300 times (about 30 s), and returns as soon as a
        // connection succeeds.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return device;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        // The process is killed before the error so that it does not keep running.
        device.destroy();
        throw new IllegalStateException("TCW device stand-in did not start on port " + port);
    }
}
