/*
 * Drains pushed status updates into the database: each run fetches the stored updates from Db,
 * detects the device model from each update's content and parses it with the parser made for that
 * model. If the parsed model matches the controller registered for the update's client id and key,
 * every sensor's values and name are written through Db, and then the update is deleted. Updates
 * that have no parser, parse to null, name another model or throw are left in place. TcwAgent
 * schedules this job every 600 ms.
 */
package cc.calridex.main;

import cc.calridex.model.PushUpdateStruct;
import cc.calridex.model.TController;
import cc.calridex.model.TSensor;
import cc.calridex.parser.Monitor;
import cc.calridex.parser.Parser;
import cc.calridex.parser.ParserFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz will not start a second run of this job's JobDetail while one is still executing, so runs
 * never overlap even when one pass takes longer than the 600 ms interval.
 */
@DisallowConcurrentExecution

public class PushStatusJob implements Job {
    Logger Log = Logger.getLogger(this.getClass());
    
    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        
            ArrayList<PushUpdateStruct> updates = Db.getUpdates();
           
            Iterator<PushUpdateStruct> ups = updates.iterator();
            
            while ( ups.hasNext() )
            {
                PushUpdateStruct update = ups.next();
                String content = update.getContent();
                String deviceName = Monitor.detectDeviceName(content);
                
                // When no parser matches the detected name, the update is skipped and not deleted.
                Parser deviceParser =  ParserFactory.createParser(deviceName);
                if ( deviceParser != null )
                {
                    TController c;
                    try
                    {
                        // Content is trimmed before parsing, and a null result skips the update
                        // and leaves it stored.
                        c = deviceParser.parse(content.trim());
                        if ( c != null )
                        {
                            // Look up the controller registered for this client.
                            TController controller = Db.getControllerForClientIdAndKey( update.getClientId(),update.getClientKey() );
                            
                            // Verify that the record corresponds to the type of controller.
                            if ( !controller.getDeviceName().equalsIgnoreCase( c.getDeviceName() ) )
                            {
                                Log.warn("Data retrieved for controller "+ controller.getDeviceName() + " is actually for model " +c.getDeviceName()
                                +". Aborting."
                                );
                                // Skips only this update without deleting it, and the loop moves
                                // on to the next one.
                                continue;
                            }
                            else // save the sensor data in the DB.
                            {
                                Iterator<TSensor> its = c.getAll_sensors().iterator();  
                                while ( its.hasNext() )
                                {
                                    TSensor nextSensor = its.next();

                                    // A unit of "---" is stored as empty, so the saved text
                                    // becomes the formatted value followed by a lone space rather
                                    // than the value followed by " ---".
                                    if ( nextSensor.getUnit1().equals("---") )
                                        nextSensor.setUnit1("");
                                    if ( nextSensor.getUnit2().equals("---") )
                                        nextSensor.setUnit2("");
                            
                                    Log.debug("Name:" + nextSensor.getSensorName() );
                            
                                    // Each stored field is the Utils.f0 form of a value joined to
                                    // its unit by a space. The binary values reuse unit1 and
                                    // unit2, and the update's creation time is passed along with
                                    // both alarms.
                                    Db.insertValuesForSensorWithController(nextSensor.getSensorKey(), 
                                            controller, 
                                            Utils.f0( nextSensor.getValue1() ) + " " + nextSensor.getUnit1(), 
                                            Utils.f0( nextSensor.getValue2() ) + " " + nextSensor.getUnit2(),
                                            Utils.f0( nextSensor.getValueBin1() ) + " " + nextSensor.getUnit1(), 
                                            Utils.f0( nextSensor.getValueBin2() ) + " " + nextSensor.getUnit2(),
                                            nextSensor.getAlarm1(), 
                                            nextSensor.getAlarm2(), 
                                            update.getCreated(), 
                                            true
                                            );

                                    // The flag is read from the registered controller for every
                                    // sensor, and only the exact string "1" counts as true.
                                    boolean copyNames = controller.getCopyNames().equals("1");
                            
                                    Db.updateDescriptionForSensorWithController(
                                            nextSensor.getSensorKey(), 
                                            controller, 
                                            nextSensor.getSensorName(), 
                                            copyNames
                                            );
                                } // END: while ( its.hasNext() )
                                 // Deletion happens only after every sensor of this update has
                                 // been written. If any write throws, the catch below is reached
                                 // first and the update is kept.
                                 Log.debug("Deleting update " + update.getPushId() );
                                // The update has been stored, so it can be removed.
                                Db.deletePushUpdate(update);
                            }
                        }
                       
                    }
                    catch (Exception ex) {
                        // Any failure in parsing, lookup or writing is logged here, and the loop
                        // continues with the next update.
                        java.util.logging.Logger.getLogger(PushStatusJob.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    
                }
            }
        
    } 
    
}
