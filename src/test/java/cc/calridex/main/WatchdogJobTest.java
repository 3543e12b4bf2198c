/*
 * Checks that WatchdogJob writes null history rows for the missed polling periods of client-mode
 * controllers. The periods are counted from refresh_rate, which for a TCG120 is taken in minutes.
 */
package cc.calridex.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WatchdogJobTest {

    @Test
    public void clientControllersGetNullRowsForMissedPeriodsWithTcg120RatesInMinutes() throws Exception {
        TestDb.clear();
        long now = System.currentTimeMillis() / 1000;
        long sensor = TestDb.sensor(TestDb.controller("2", "TCW122B-CM", 40200, null, null, 10), "Sensor 1");
        long tcg120Sensor = TestDb.sensor(TestDb.controller("2", "TCG120", 40201, null, null, 1), "Sensor 1");
        // The last rows, 100 s and 250 s ago, fix how many periods count as missed.
        TestDb.update("INSERT INTO sensors_history (user_id, sensor_id, created) VALUES (1, ?, ?)", sensor, now - 100);
        TestDb.update("INSERT INTO sensors_history (user_id, sensor_id, created) VALUES (1, ?, ?)", tcg120Sensor, now - 250);

        new WatchdogJob().execute(null);

        // (100 - 60) / 10 - 1 = 3 and, with 1 minute = 60 s, (250 - 60) / 60 - 1 = 2 null rows
        assertEquals("3", TestDb.one("SELECT COUNT(*) FROM sensors_history WHERE sensor_id = ? AND created > ?", sensor, now - 100));
        assertEquals("2", TestDb.one("SELECT COUNT(*) FROM sensors_history WHERE sensor_id = ? AND created > ?", tcg120Sensor, now - 250));
    }
}
