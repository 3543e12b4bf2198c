/*
 * Checks Monitor.getStatus against a TCW181B-CM device process that requires admin:secret. It
 * should return the model name, IP and port. A wrong or empty password should give null.
 */
package cc.calridex.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cc.calridex.main.TestDb;
import cc.calridex.model.TController;

import org.junit.Test;

public class MonitorTest {

    @Test
    public void statusNeedsTheControllersBasicCredentials() throws Exception {
        int port = TestDb.freePort();
        Process device = TestDb.startDevice(port, "TCW181B-CM", "admin:secret");
        try {
            TController c = Monitor.getStatus("127.0.0.1", String.valueOf(port), "admin", "secret", false);
            assertEquals("TCW181B-CM", c.getDeviceName());
            assertEquals("127.0.0.1:" + port, c.getDeviceIp() + ":" + c.getDevicePort());

            assertNull(Monitor.getStatus("127.0.0.1", String.valueOf(port), "admin", "wrong", false));
            // Empty credentials also get the device's 401, hence null.
            assertNull(Monitor.getStatus("127.0.0.1", String.valueOf(port), "", "", false));
        } finally {
            // Kills the device even when an assertion fails.
            device.destroy();
        }
    }
}
