/*
 * Polls one networked controller and stores a reading for each of its sensors, with execute taking
 * the controller's ip and port from the Quartz job data. The stored controller record supplies the
 * credentials for Monitor.getStatus. The returned sensors are only written when the polled model
 * name matches the stored one. Each value goes through Utils.f0 and is joined with its unit before
 * Db stores it. A null poll result or any exception makes writeNullsForEnabledSensors store a
 * null-valued row for each sensor status Db reports for that controller.
 */
package cc.calridex.main;

import cc.calridex.model.SensorStatus;
import cc.calridex.model.TController;
import cc.calridex.model.TSensor;
import cc.calridex.parser.Monitor;

import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class TcwJob implements Job {

    static Logger Log = Logger.getLogger(TcwJob.class.getCanonicalName());

    public static void getValuesForControllerWithIpAndPort(String ip, String port) {
        Log.debug("getValuesForControllerWithIpAndPort: " + ip + ", " + port);
        // When Db finds no controller for this ip and port, the method returns without polling or
        // writing anything.
        TController controller = Db.getControllerForIpAndPort(ip, port);
        TController c;
        if (controller != null) {
            Log.debug("Checking for data.. - " + new Date());
            try {
                c = Monitor.getStatus(controller.getDeviceIp(), controller.getDevicePort(), controller.getUsername(), controller.getPassword(), false);
                if (c != null) {
                    Log.debug("Device Host:" + c.getDeviceHost() + ", port:" + c.getDevicePort() + ", ip:" + c.getDeviceIp() + ", model:" + c.getDeviceName());
                    // The model check ignores case; on a mismatch nothing is written, not even
                    // null rows, so stored readings simply stop for that cycle.
                    if (controller.getDeviceName().equalsIgnoreCase(c.getDeviceName())) {
                        Iterator<TSensor> its = c.getAll_sensors().iterator();
                        while (its.hasNext()) {
                            TSensor nextSensor = its.next();
                            // A "---" unit is blanked so the stored text carries no marker, e.g.
                            // value1 "21.5" with unit "---" becomes "21.50 " via f0 giving
                            // "21.50".
                            if (nextSensor.getUnit1().equals("---")) {
                                nextSensor.setUnit1("");
                            }

                            if (nextSensor.getUnit2().equals("---")) {
                                nextSensor.setUnit2("");
                            }
                            Log.debug("Sensor Id:" + nextSensor.getSensorId() + ", Name:" + nextSensor.getSensorName());

                            // The timestamp is Unix seconds (millis divided by 1000, truncated).
                            // Binary values are stored with the same units as the main values.
                            Db.insertValuesForSensorWithController(nextSensor.getSensorKey(), controller, Utils.f0(nextSensor.getValue1()) + " " + nextSensor.getUnit1(), Utils.f0(nextSensor.getValue2()) + " " + nextSensor.getUnit2(),
                                    Utils.f0(nextSensor.getValueBin1()) + " " + nextSensor.getUnit1(), Utils.f0(nextSensor.getValueBin2()) + " " + nextSensor.getUnit2(),
                                    nextSensor.getAlarm1(), nextSensor.getAlarm2(), (new Date().getTime() / 1000), true);

                            // copyNames is true only for the exact string "1"; anything else,
                            // including the default "", passes false.
                            boolean copyNames = controller.getCopyNames().equals("1");
                            Db.updateDescriptionForSensorWithController(nextSensor.getSensorKey(), controller, nextSensor.getSensorName(), copyNames);
                        }

                    } else {
                        Log.warn("Data retrieved for controller " + controller.getDeviceName() + " is actually for model " + c.getDeviceName() + ". Aborting.");
                    }
                } else {
                    writeNullsForEnabledSensors(controller);
                }
            } catch (Exception ex) {
                // An exception thrown partway through the loop still triggers null rows for every
                // status, after some sensors may already have real values stored.
                writeNullsForEnabledSensors(controller);
                java.util.logging.Logger.getLogger(TcwJob.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
            

    /**
     * Both "ip" and "port" must be put into the job's data map when the job is scheduled, since
     * nothing else identifies the controller.
     */
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        JobDataMap dataMap = jec.getJobDetail().getJobDataMap();
        String ip = dataMap.getString("ip");
        String port = dataMap.getString("port");
        getValuesForControllerWithIpAndPort(ip, port);
    }

    public static void writeNullsForEnabledSensors(TController c) {
        SensorStatus[] sensors = Db.getSensorStatusesForController(c);
        for (int i = 0; i < sensors.length; i++) {
            // Each row gets null for all four values, "0" for both alarms and the current time in
            // seconds.
            Db.insertValuesForSensorForControllerNoCheck(sensors[i], c, null, null, null, null, "0", "0", (new Date().getTime() / 1000));
        }
    }
}
