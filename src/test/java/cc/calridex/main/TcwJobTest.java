/*
 * Polls a TCW122B-CM device process on a free local port through
 * TcwJob.getValuesForControllerWithIpAndPort and checks the history rows written. A good poll
 * should store readings, fill missed periods with null rows and copy names. A port with nothing
 * listening should get one null row. A controller stored as another model than the device's should
 * get nothing. Each test gets a fresh device process, killed afterwards.
 */
package cc.calridex.main;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TcwJobTest {

    private int port;
    private Process device;

    @Before
    public void startDevice() throws Exception {
        TestDb.clear();
        port = TestDb.freePort();
        // With no credentials the device asks for none, which matches a controller stored with a
        // null username and authentication '0'.
        device = TestDb.startDevice(port, "TCW122B-CM", null);
    }

    @After
    public void stopDevice() throws Exception {
        device.destroy();
        device.waitFor();
    }

    @Test
    public void pollStoresReadingsNullsForMissedPeriodsAndNames() throws Exception {
        long controller = TestDb.controller("1", "TCW122B-CM", port, null, null, 10);
        long sensor = TestDb.sensor(controller, "Sensor 1");
        long relay = TestDb.sensor(controller, "Relay 1");
        long now = System.currentTimeMillis() / 1000;
        // A history row 100 s old leaves missed periods for the poll to fill.
        TestDb.update("INSERT INTO sensors_history (user_id, sensor_id, created) VALUES (1, ?, ?)", sensor, now - 100);

        TcwJob.getValuesForControllerWithIpAndPort("127.0.0.1", String.valueOf(port));

        assertEquals("23.50 °C ", TestDb.one("SELECT value1_sensor FROM sensors_history WHERE sensor_id = ? AND value1_sensor IS NOT NULL", sensor));
        assertEquals("45.00 %RH ", TestDb.one("SELECT value2_sensor FROM sensors_history WHERE sensor_id = ? AND value1_sensor IS NOT NULL", sensor));
        // The relay's state is checked in its binary column.
        assertEquals("0 ", TestDb.one("SELECT value1_sensor_bin FROM sensors_history WHERE sensor_id = ?", relay));
        // 100 s since the last row at a 10 s rate: (100 - 60) / 10 - 1 = 3 null rows
        assertEquals("3", TestDb.one("SELECT COUNT(*) FROM sensors_history WHERE sensor_id = ? AND value1_sensor IS NULL AND created > ?", sensor, now - 100));
        // Both description and title are expected to take the device's name, replacing the 'title'
        // that TestDb.sensor stored.
        assertEquals("Greenhouse", TestDb.one("SELECT description FROM sensors WHERE sensor_id = ?", sensor));
        assertEquals("Greenhouse", TestDb.one("SELECT title FROM sensors WHERE sensor_id = ?", sensor));
    }

    @Test
    public void deviceThatDoesNotAnswerGivesNullRows() throws Exception {
        // A second free port with no process behind it, so the request fails.
        long controller = TestDb.controller("1", "TCW122B-CM", TestDb.freePort(), null, null, 10);
        long sensor = TestDb.sensor(controller, "Sensor 1");

        TcwJob.getValuesForControllerWithIpAndPort("127.0.0.1", TestDb.one("SELECT port FROM controllers WHERE controller_id = ?", controller));

        // With no earlier history, a failed poll is expected to write exactly one null row.
        assertEquals("1", TestDb.one("SELECT COUNT(*) FROM sensors_history WHERE sensor_id = ? AND value1_sensor IS NULL", sensor));
    }

    @Test
    public void deviceOfAnotherModelIsSkipped() throws Exception {
        // Stored as TCW240B, but the device serves TCW122B-CM XML, so no rows are expected.
        long controller = TestDb.controller("1", "TCW240B", port, null, null, 10);
        TestDb.sensor(controller, "Sensor 1");

        TcwJob.getValuesForControllerWithIpAndPort("127.0.0.1", String.valueOf(port));

        assertEquals("0", TestDb.one("SELECT COUNT(*) FROM sensors_history"));
    }
}
