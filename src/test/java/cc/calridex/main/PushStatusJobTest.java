/*
 * Checks that PushStatusJob takes a status XML that a client-mode controller left in push_status,
 * matched by client id and key. The job should store its readings and the sensor's name, then
 * delete the row. A push whose XML is of another model than the controller's is expected to stay
 * in place, and no history is written for it.
 */
package cc.calridex.main;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

public class PushStatusJobTest {

    private long sensor;

    @Before
    public void clientController() throws Exception {
        TestDb.clear();
        // Type '2' is client mode. TestDb.controller derives the client id 'client-40100' and the
        // key 'key' from its arguments, and the pushed row must carry the same pair.
        long controller = TestDb.controller("2", "TCW122B-CM", 40100, null, null, 60);
        sensor = TestDb.sensor(controller, "Sensor 1");
    }

    private long push(String model) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("stubs/status-" + model + ".xml")), StandardCharsets.UTF_8);
        // The push row's created time, 1700000000, is expected to become the history row's created
        // time, and the first test selects on it.
        return TestDb.update("INSERT INTO push_status (controller_client_id, controller_client_key, content, created) VALUES ('client-40100', 'key', ?, 1700000000)", xml);
    }

    @Test
    public void pushedStatusIsStoredAndItsRowDeleted() throws Exception {
        long push = push("TCW122B-CM");

        new PushStatusJob().execute(null);

        // Stored readings keep a trailing space after the unit.
        assertEquals("23.50 °C ", TestDb.one("SELECT value1_sensor FROM sensors_history WHERE sensor_id = ? AND created = 1700000000", sensor));
        // The description is expected to be copied from the sensor name in the pushed XML.
        assertEquals("Greenhouse", TestDb.one("SELECT description FROM sensors WHERE sensor_id = ?", sensor));
        assertEquals("0", TestDb.one("SELECT COUNT(*) FROM push_status WHERE id = ?", push));
    }

    @Test
    public void pushOfAnotherModelStays() throws Exception {
        // The XML names TCW181B-CM while the controller is stored as TCW122B-CM.
        long push = push("TCW181B-CM");

        new PushStatusJob().execute(null);

        assertEquals("1", TestDb.one("SELECT COUNT(*) FROM push_status WHERE id = ?", push));
        assertEquals("0", TestDb.one("SELECT COUNT(*) FROM sensors_history"));
    }
}
