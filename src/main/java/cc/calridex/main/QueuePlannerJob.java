/*
 * Polls the database for the next pending command and hands it to a freshly scheduled QueueJob.
 * Each run claims at most one command. It marks that command EXECUTING, stores it in
 * TcwAgent.commandMap under a random UUID, and schedules a run-once QueueJob that receives the
 * UUID as "commandId". TcwAgent fires this planner every 200 ms.
 */
package cc.calridex.main;

import cc.calridex.model.CommandStruct;

import java.util.UUID;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class QueuePlannerJob implements Job {

    Logger Log = Logger.getLogger(this.getClass());

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        
        String nextCommandId = UUID.randomUUID().toString();
        CommandStruct command = Db.getNextPendingCommand();
        if ( command != null )
        {
            // The state is set before the handoff, so the command is already EXECUTING when
            // QueueJob reads it. A SchedulerException below is only logged, and the command stays
            // in that state and in the map.
            Db.updateCommandWithState(command, CommandStruct.STATUS_EXECUTING);
            Log.info( "Executing command "
                    + command.getQueueId()
                    + ".."
            );
            TcwAgent.commandMap.put( nextCommandId, command );
            try {
                scheduleJobForExecution(nextCommandId);
            } 
            catch (SchedulerException ex) {
                java.util.logging.Logger.getLogger(QueuePlannerJob.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        
    }
    
    /**
     * Job and trigger names are the UUID plus a suffix in group "queuejob", so each command gets
     * its own keys. The trigger has no repeat schedule and fires once as soon as it is added.
     */
    public void scheduleJobForExecution(String uuid) throws SchedulerException {
        
        // define the job and tie it to the QueueJob class
        JobDetail job = JobBuilder.newJob(QueueJob.class)
                    .withIdentity(uuid+"job", "queuejob")
                    .usingJobData("commandId",uuid)
                    .build();

            // Trigger the job to run immediately, once
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(uuid+"trigger", "queuejob")
                    .startNow()
                    .build();

            // Tell quartz to schedule the job using our trigger
            TcwAgent.scheduler().scheduleJob(job, trigger);
        
    }
}
