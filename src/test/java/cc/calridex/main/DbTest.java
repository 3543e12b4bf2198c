/*
 * Checks two Db operations against the test database. One test checks that the license count is
 * the sum of every user's credit. The other checks how a history row stores values that are empty
 * or switched off for the sensor. Each test starts from the rows that TestDb.clear leaves.
 */
package cc.calridex.main;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class DbTest {

    @Before
    public void clear() throws Exception {
        TestDb.clear();
    }

    @Test
    public void licensesAreTheSumOfTheUsersCredit() throws Exception {
        // Credits 3 and 4 give 7. The user 'test' that clear inserts has credit 0, so it adds
        // nothing.
        TestDb.update("INSERT INTO users (username, credit) VALUES ('a', 3), ('b', 4)");

        assertEquals(7, Db.doQueryLicenses());
    }

    @Test
    public void emptyAndInactiveValuesAreStoredAsDashesWithBinaryZero() throws Exception {
        long sensor = TestDb.sensor(TestDb.controller("1", "TCW122B-CM", 40300, null, null, 10), "Sensor 1");
        // value2_status '0' marks the second value as inactive, so the '45.00 %RH' given for it is
        // expected to be stored as '---', the same as the empty first value.
        TestDb.update("UPDATE sensors SET value2_status = '0' WHERE sensor_id = ?", sensor);

        Db.insertValuesForSensorWithControllerNoCheck("Sensor 1", Db.getControllerForIpAndPort("127.0.0.1", "40300"),
                "---", "45.00 %RH", "1", "45", "", "1", 100);

        // CONCAT_WS joins the six columns with single spaces, so one string comparison checks all
        // of them.
        assertEquals("--- 0 --- 0 0 1", TestDb.one("SELECT CONCAT_WS(' ', value1_sensor, value1_sensor_bin, value2_sensor, value2_sensor_bin,"
                + " value1_alarm, value2_alarm) FROM sensors_history WHERE sensor_id = ?", sensor));
    }
}
