/*
 * Runs the agent's Quartz scheduler and holds static state shared with its jobs. start() starts
 * the scheduler and runs a one-shot startup WatchdogJob. A job listener reacts to that run by
 * scheduling four recurring jobs: the refresh planner every second, the queue planner every 200
 * ms, and the push status and watchdog jobs every 600 ms. The listener then removes itself.
 * start() blocks until stop() clears schedulerRunning, then shuts the scheduler down, waits two
 * seconds, closes the pooled data source and sets serverStopped.
 */
package cc.calridex.main;

import cc.calridex.model.CommandStruct;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class TcwAgent {
    /**
     * Set true once start() has scheduled the startup job. start() keeps looping while it stays
     * true, and clearing it through stop() is what lets start() finish.
     */
    public static boolean schedulerRunning = false;
    
    /** The refresh times in a static array to avoid regeneration unless there's
     * a change in refresh times 
     */
    public static HashMap<String,Integer> refreshTimes = new HashMap<String,Integer>();
    
    /**
     * Keyed by a random UUID per command. QueuePlannerJob puts each entry, and QueueJob reads it
     * through its "commandId" job data and then removes it.
     */
    public static HashMap<String,CommandStruct> commandMap = new HashMap<String,CommandStruct>();
    
    public static ArrayList<String> controllersList = new ArrayList<String>();
    
    /**
     * Cleared when start() begins and set only as its last step, whether shutdown went through or
     * a SchedulerException was caught.
     */
    public static boolean serverStopped = false;
    
    public static Logger Log = Logger.getLogger("TCW AGENT");
    
    /** If successful, returns instance of a scheduler. Returns Null if the scheduler
     * cannot be obtained.
     */
    public static Scheduler scheduler(){
        
        // Each call asks StdSchedulerFactory for its default scheduler. On a SchedulerException
        // the error is logged and null is returned.
        Scheduler scheduler = null;
    
        try {
            scheduler = StdSchedulerFactory.getDefaultScheduler();
        }
        catch (SchedulerException ex) {
            java.util.logging.Logger.getLogger(TcwAgent.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return scheduler;
    }
    
    public static void start() {
          
            try {
                JobListener jl = null;
                serverStopped = false;
                scheduler().start();

                
                
                
                jl = new JobListener() {
                
                      public String getName() {
                          return "watchdoglistener"; //must return a name
                      }
                      
                      public void jobToBeExecuted(JobExecutionContext jec) 
                      {
                      }
                    
                      //Required Method
                      public void jobExecutionVetoed(JobExecutionContext jec) 
                      {
                      }
                    
                      //Required Method
                      public void jobWasExecuted(JobExecutionContext jec, JobExecutionException jee) {
                          //some code to be executed after the job is run
                          Log.debug("Executed job:" + jec.getJobDetail().getKey() );
                          
                          // JobKey prints as group, dot, name, so this matches only the startup
                          // run built below, named "startupwatchdogjob" in group "watchdog". The
                          // recurring watchdog job prints as "watchdog.watchdogjob" and does not
                          // match.
                          if ( jec.getJobDetail().getKey().toString().equals("watchdog.startupwatchdogjob")) 
                          {
                             try {
                                // Fires at once and repeats every second with no end count.
                                JobDetail refreshJob = JobBuilder.newJob(RefreshPlannerJob.class)
                                    .withIdentity("refreshplannerjob", "planner").build();
                                Trigger refreshTrigger = TriggerBuilder.newTrigger()
                                    .withIdentity("refreshplannertrigger", "planner")
                                    .startNow()
                                    .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                        .withIntervalInSeconds(1).repeatForever()).build();

                                TcwAgent.scheduler().scheduleJob(refreshJob, refreshTrigger);
                                 Log.debug("Scheduled job: "+ refreshJob.getKey() );
                                    
                                    JobDetail queueJob = JobBuilder.newJob(QueuePlannerJob.class)
                                    .withIdentity("queueplannerjob", "planner").build();
                                    Trigger queueTrigger = TriggerBuilder.newTrigger()
                                    .withIdentity("queueplannertrigger", "planner")
                                    .startNow()
                                    .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                            .withIntervalInMilliseconds(200)
                                            .repeatForever()).build();

                                TcwAgent.scheduler().scheduleJob(queueJob, queueTrigger);
                                 Log.debug("Scheduled job: "+ queueJob.getKey() );
                                 
                                 JobDetail pushStatusJob = JobBuilder.newJob(PushStatusJob.class)
                                    .withIdentity("pushstatusjob", "pushstatus").build();
                                    Trigger pushStatusTrigger = TriggerBuilder.newTrigger()
                                    .withIdentity("pushstatustrigger", "pushstatus")
                                    .startNow()
                                    .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                            .withIntervalInMilliseconds(600)
                                            .repeatForever()).build();

                                TcwAgent.scheduler().scheduleJob(pushStatusJob, pushStatusTrigger);
                                 Log.debug("Scheduled job: "+ pushStatusJob.getKey() );
                                 
                                 // The recurring watchdog uses the same WatchdogJob class as the
                                 // startup run but a different name, so its runs do not match the
                                 // key check above.
                                 JobDetail watchdogJob = JobBuilder.newJob(WatchdogJob.class)
                                    .withIdentity("watchdogjob", "watchdog").build();
                                    Trigger watchdogTrigger = TriggerBuilder.newTrigger()
                                    .withIdentity("watchdogtrigger", "watchdog")
                                    .startNow()
                                    .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                            .withIntervalInMilliseconds(600)
                                            .repeatForever()).build();

                                TcwAgent.scheduler().scheduleJob(watchdogJob, watchdogTrigger);
                                 Log.debug("Scheduled job: "+ watchdogJob.getKey() );
                                 
                                 
                                 // With the four recurring jobs in place, the listener is removed
                                 // and its per-job debug logging stops.
                                 scheduler().getListenerManager().removeJobListener("watchdoglistener");
                                 Log.debug("Removed job listener: watchdoglistener");
                                 
                            } 
                            catch (SchedulerException ex) 
                            {
                                // A scheduling failure is only printed. Jobs scheduled before it
                                // stay scheduled, and the listener is not removed.
                                ex.printStackTrace();
                            }
                             
                          }
                          
                      }
                      
                  };  
                
                // The listener is added before the startup job is scheduled, so it is in place
                // when that job completes.
                scheduler().getListenerManager().addJobListener(jl);
                Log.debug("Adding job listener: " +jl.getName());
                
                // A run-once WatchdogJob with no repeat schedule. Its completion is what starts
                // the recurring jobs through the listener above.
                JobDetail watchdogStartupJob = JobBuilder.newJob(WatchdogJob.class)
                        .withIdentity("startupwatchdogjob", "watchdog").build();
                
                Trigger watchdogStartupTrigger = TriggerBuilder.newTrigger()
                                    .withIdentity("startupwatchdogtrigger", "watchdog")
                                    .startNow().build();
                TcwAgent.scheduler().scheduleJob(watchdogStartupJob,watchdogStartupTrigger);
                 Log.debug("Scheduled job: "+ watchdogStartupJob.getKey() );
                
                schedulerRunning = true;
                
                // Checks once a second, so start() does not return while schedulerRunning is true
                // and its caller's thread stays held.
                while ( schedulerRunning )
                {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        java.util.logging.Logger.getLogger(TcwAgent.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                
                // Shuts down the scheduler before the pool is closed. If the two-second sleep is
                // interrupted, the catch below is reached and the data source is not closed.
                scheduler().shutdown();
                
                try {
                    Thread.sleep(2000);
                
                // instance() builds the pool if nothing created it earlier. shutdownDataSource
                // clears the singleton, so a later instance() call builds a new pool.
                PooledDataSource.shutdownDataSource(PooledDataSource.instance());
                } catch(SQLException ex) {
                    java.util.logging.Logger.getLogger(TcwAgent.class.getName()).log(Level.SEVERE, null, ex);
                    
                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(TcwAgent.class.getName()).log(Level.SEVERE, null, ex);
                }
               
            } catch (SchedulerException se) {
                    // A SchedulerException from starting, scheduling the startup job or shutting
                    // down ends up here, and serverStopped is still set below.
                    se.printStackTrace();
            }
            serverStopped = true;
    }
    
    public static void stop() 
    {
        // Only clears the flag. start()'s loop sees the change within about a second and then
        // shuts everything down on its own thread.
        schedulerRunning = false;
    }
    
    public static void main( String[] args )
    {
        // Blocks here until stop() clears schedulerRunning.
        start();
    }
}
