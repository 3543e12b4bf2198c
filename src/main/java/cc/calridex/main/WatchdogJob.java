/*
 * For every client-type controller, this job looks up each sensor status's last stored value
 * timestamp and passes it with the controller's refresh rate to Db.insertNullsForSensorWithStatus,
 * together with null values and "0" alarms. That Db call decides from the timestamp and rate
 * whether a null row is actually written.
 */
package cc.calridex.main;

import cc.calridex.model.SensorStatus;
import cc.calridex.model.TController;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class WatchdogJob implements Job {

    Logger Log = Logger.getLogger(this.getClass());
    
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        ArrayList<TController> controllers = Db.getControllersForType(TController.NETWORK_TYPE_CLIENT);
        
        Iterator<TController> controllerIter = controllers.iterator();
        while(controllerIter.hasNext()) {
            TController nextController = controllerIter.next();
            if(nextController != null) {
                // The rate is stored as text; a non-numeric value throws NumberFormatException,
                // which ends this run before any later controllers are checked.
                int refreshRate = Integer.parseInt(nextController.getRefreshRate());
                
                // For the TCG120 model the rate is multiplied by 60, so a stored 5 is passed on as
                // 300.
                if(nextController.getDeviceName().equalsIgnoreCase(TController.MODEL_TCG120)) {
                    refreshRate *= 60;
                }

                SensorStatus[] sensorStatus = Db.getSensorStatusesForController(nextController);
                
                for(int i=0;i<sensorStatus.length;i++) {
                    long timestampLastUpdate = Db.getLastValueTimestampForSensor(sensorStatus[i].getSensorId()); 
                    
                    Db.insertNullsForSensorWithStatus(refreshRate, timestampLastUpdate,
                            sensorStatus[i], nextController, null, null, null, null, "0", "0");
                }
            }
        }
    }
    
}
