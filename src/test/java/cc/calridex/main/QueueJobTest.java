/*
 * Runs a queued relay command against a TCW181B-CM device process that requires admin:secret. The
 * command is carried out after QueuePlannerJob.execute returns, so the test needs the scheduler
 * started in setup and polls the queue status. The correct password is expected to end at status
 * 3, with relay 1 read back as ON and a history row written. A wrong password is expected to end
 * at status 4.
 */
package cc.calridex.main;

import static org.junit.Assert.assertEquals;

import cc.calridex.parser.Monitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class QueueJobTest {

    private int port;
    private Process device;

    @Before
    public void startDeviceAndScheduler() throws Exception {
        TestDb.clear();
        port = TestDb.freePort();
        device = TestDb.startDevice(port, "TCW181B-CM", "admin:secret");
        // shutdown(true) in the teardown waits for running jobs to finish before the device
        // process is killed.
        TcwAgent.scheduler().start();
    }

    @After
    public void stopDeviceAndScheduler() throws Exception {
        TcwAgent.scheduler().shutdown(true);
        device.destroy();
        // waitFor makes sure the old process has ended before the next test starts another.
        device.waitFor();
    }

    private long queueRelayCommand(String password) throws Exception {
        // The password argument is what gets stored for the controller. The device accepts only
        // admin:secret.
        long controller = TestDb.controller("1", "TCW181B-CM", port, "admin", password, 60);
        long relay = TestDb.sensor(controller, "Relay 1");
        // Status 1 is the pending state the planner picks up. With the device, a query of r1=1
        // switches relay 1 on.
        TestDb.update("INSERT INTO queue (sensor_id, commands, params, status, created) VALUES (?, 'toggle', 'r1=1', 1, UNIX_TIMESTAMP())", relay);
        new QueuePlannerJob().execute(null);
        return relay;
    }

    private String statusWhenDone() throws Exception {
        String status = TestDb.one("SELECT status FROM queue");
        // Waits while the status is 1 or 2, at most 100 × 100 ms (about 10 s). It then returns
        // whatever status is there, so a row still at 1 or 2 fails the assertion.
        for (int i = 0; i < 100 && (status.equals("1") || status.equals("2")); i++) {
            Thread.sleep(100);
            status = TestDb.one("SELECT status FROM queue");
        }
        return status;
    }

    @Test
    public void pendingCommandSwitchesTheRelayAndEndsFinished() throws Exception {
        long relay = queueRelayCommand("secret");

        assertEquals("3", statusWhenDone());
        // Asks the device again over HTTP to confirm that relay 1 is now on.
        assertEquals("ON", Monitor.getStatus("127.0.0.1", String.valueOf(port), "admin", "secret", false).getTSensor(1).getValue1());
        // The history row can appear after status 3, so this polls for it for up to 50 × 100 ms.
        for (int i = 0; i < 50 && TestDb.one("SELECT value1_sensor FROM sensors_history WHERE sensor_id = ?", relay) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("ON ", TestDb.one("SELECT value1_sensor FROM sensors_history WHERE sensor_id = ?", relay));
    }

    @Test
    public void commandThatTheDeviceRefusesEndsFailed() throws Exception {
        queueRelayCommand("wrong");

        // The device answers 401 to the wrong password, and 4 is the failed status expected.
        assertEquals("4", statusWhenDone());
    }
}
