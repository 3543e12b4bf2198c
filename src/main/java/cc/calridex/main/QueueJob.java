/*
 * Executes one queued relay command that QueuePlannerJob hands over through TcwAgent.commandMap,
 * under the key stored in the job data as "commandId". It calls Monitor.toggleRelay, retries once
 * after a second if that returns null, and records FINISHED or FAILED in the database. Whatever
 * the outcome, it removes the map entry and unschedules the trigger that started it.
 */
package cc.calridex.main;

import cc.calridex.model.CommandStruct;
import cc.calridex.model.TController;
import cc.calridex.parser.Monitor;

import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;

public class QueueJob implements Job 
{

    Logger Log = Logger.getLogger(this.getClass());

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        JobDataMap jobData = jec.getJobDetail().getJobDataMap();
        String commandId = jobData.getString("commandId");
        CommandStruct command = TcwAgent.commandMap.get(commandId);
        
        
        if ( command != null ) {
            try {
                
                // A non-null controller means the command succeeded, and that controller's ip and
                // port are then used to re-read its values right away.
                TController controller = Monitor.toggleRelay(command);
                
                if (controller != null) {
                    Log.debug( "Updating queue command " + command.getQueueId() + " for state FINISHED" );
                    Db.updateCommandWithState(command, CommandStruct.STATUS_FINISHED);
                    TcwJob.getValuesForControllerWithIpAndPort(controller.getDeviceIp(), controller.getDevicePort());
                } 
                else { // try again in a 1 sec if it fails.
                    
                    Log.debug("Command failed. Going to execute command " + command.getQueueId() + " againin 1 sec." );
                    // Blocks this worker thread for one second before the single retry.
                    Thread.sleep(1000);
                    // Toggle and pulse commands both go through toggleRelay again. Any other
                    // command text leaves controller null, so the command ends as FAILED.
                    if ( command.getCommand().equalsIgnoreCase( CommandStruct.COMMAND_TOGGLE)) {
                        controller = Monitor.toggleRelay(command);
                    }
                    else if ( command.getCommand().equalsIgnoreCase( CommandStruct.COMMAND_PULSE )) {
                        controller = Monitor.toggleRelay(command);
                    }
                    
                    if ( controller != null ) {
                        Log.debug( "Updating queue command "+ command.getQueueId() + " for state FINISHED" );
                        Db.updateCommandWithState(command, CommandStruct.STATUS_FINISHED);
                    }
                    else {
                        Log.debug( "Command "+ command.getQueueId() + " failed. Quitting.." );
                        Db.updateCommandWithState( command, CommandStruct.STATUS_FAILED );
                    }
                }
               
            } 
            catch (Exception ex) {
                // Any exception, including an interrupted sleep, marks the command FAILED instead
                // of leaving it EXECUTING.
                java.util.logging.Logger.getLogger(QueueJob.class.getName()).log(Level.WARNING, null, ex);
                Db.updateCommandWithState(command, CommandStruct.STATUS_FAILED);
            }
        } 
        else {
             Log.warn( "Command was not found." );
        }

        // Runs on every path, including a missing command, so the handoff map drops the entry
        // after one attempt.
        TcwAgent.commandMap.remove(commandId);

        // Remove the job from the scheduler
        try {
            // Removes the trigger that started this run from the scheduler.
            jec.getScheduler().unscheduleJob( jec.getTrigger().getKey() );
        } 
        catch (SchedulerException ex) {
             Log.warn("Unable to unschedule the queue job.");
            java.util.logging.Logger.getLogger(QueueJob.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
