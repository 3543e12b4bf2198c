package cc.calridex.main;

import cc.calridex.model.TController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

/**
 * Keeps one repeating TcwJob for each server-type controller in the DB. It adds jobs for new
 * controllers, reschedules them when the refresh rate changes, and removes jobs for controllers no
 * longer returned. TcwAgent runs it every second.
 */
public class RefreshPlannerJob implements Job {
    
    Logger Log = Logger.getLogger(this.getClass());
    
    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        
        try 
        {
            ArrayList<TController> controllers = Db.getControllersForType(TController.NETWORK_TYPE_SERVER);
           
            // An empty result skips cleanUpJobs, so existing refresh jobs and in-memory entries
            // are kept as they are.
            if ( controllers.size() > 0 )
            {
                Iterator<TController> controllerI = controllers.iterator();
                
                while ( controllerI.hasNext() )
                {
                    TController next = controllerI.next();

                    Log.debug("Got controller with IP:" + next.getDeviceIp() + 
                         ", port: " + next.getDevicePort() + 
                         ", hostname:" + next.getDeviceHost() +
                         ", model:" + next.getDeviceName() +
                         ", refresh rate: "+ next.getRefreshRate() );
                    // Add the controller to the list if it's not there
                    if ( !controllerExistsInRegister( next.getDeviceIp(),next.getDevicePort() ) )
                    {
                        // The "ip:port" key is shared by controllersList and refreshTimes, and
                        // cleanUpJobs splits it back at the first ':'.
                        TcwAgent.controllersList.add( next.getDeviceIp() + ":" + next.getDevicePort() );
                    }
                    
                    // A non-numeric refresh rate throws NumberFormatException. It is caught below
                    // and ends this run for the remaining controllers as well.
                    Integer refreshRate = Integer.parseInt( next.getRefreshRate() );
                    
                    // Check if there's a difference in refresh rate
                    Integer lastRefreshRate = TcwAgent.refreshTimes.get( next.getDeviceIp() + ":" + next.getDevicePort() );
                    
                    // If there was a last refresh rate, verify if it's the same or if it changed.
                    if ( lastRefreshRate != null )
                    {
                        // If the new refresh rate is different than the last, reschedule the job
                        // using the new refresh rate.
                        if ( lastRefreshRate.intValue() != refreshRate.intValue() )
                        {
                            // The old job must be removed first, because scheduling a job under an
                            // existing JobKey fails with ObjectAlreadyExistsException.
                            Log.debug("There is a change in the refresh parameter.");
                            
                            // Remove the refresh job
                            removeJobForIpAndPort(next.getDeviceIp(), next.getDevicePort());
                            
                            // Schedule a new refresh job using the new refresh rate
                            scheduleJobForIpAndPort( next.getDeviceIp(),next.getDevicePort(),Integer.parseInt( next.getRefreshRate() ) );
                            
                            // Save the refresh rate for future use.
                            TcwAgent.refreshTimes.put( next.getDeviceIp() + ":" + next.getDevicePort(),refreshRate);
                        }
                        // Nothing to do as there's no difference
                        else
                        {
                            Log.debug("No changes. Nothing to do.");
                        }
                    }
                    // When there's no last refresh rate, it means this is a new
                    // controller, so it needs to be scheduled for routine updates.
                    else
                    {
                        // No stored rate means the controller has not been scheduled since startup
                        // or was dropped by cleanUpJobs.
                        Log.debug("This controller is new. Needs scheduling.");
                        // Schedule a new refresh job using the new refresh rate
                        scheduleJobForIpAndPort( next.getDeviceIp(),next.getDevicePort(),Integer.parseInt( next.getRefreshRate() ) );
                        
                        // Save the refresh rate for future use.
                        TcwAgent.refreshTimes.put( next.getDeviceIp() + ":" + next.getDevicePort(),refreshRate);
                    }
                } // END: while ( controllerI.hasNext() )
                
                // Call function to clean up jobs of controllers no longer in the DB.
                cleanUpJobs(controllers);

            } // END if ( controllers.size() > 0 )
        } // END: try 
        catch (Exception ex) {
            // Any exception ends only this run; the next run, one second later, starts again from
            // the DB.
            java.util.logging.Logger.getLogger(RefreshPlannerJob.class.getName()).log(Level.WARNING, null, ex);
        }
        
    }
    
    /**
     * Checks whether the IP:port pair is already in the in-memory controllers list.
     */
    public synchronized boolean controllerExistsInRegister( String ip, String port ) {
        
        return TcwAgent.controllersList.contains( ip + ":" + port );
        
    }

    /**
     * Compares the in-memory controllers list with the controllers coming from
     * the DB and removes the refresh jobs, and the stored entries, of every
     * controller that no longer exists in the DB.
     * 
     * currentControllers == List coming from the DB
     * 
     */
    public synchronized void cleanUpJobs( ArrayList<TController> currentControllers )
    {
        Log.debug("Cleaning up the active jobs for removed controllers");
        // Matches are staged in toRemove and removed after the loop, because removing from
        // controllersList while iterating it would throw ConcurrentModificationException.
        Iterator<String> conI = TcwAgent.controllersList.iterator();
         // A staging area to trim off the unused entries.
        ArrayList<String> toRemove = new ArrayList<String>();
        
        // Go through the controllers list in memory.
        while ( conI.hasNext() )
        {   // Get the next local controller we want to find in the server list.
            String key = conI.next();
            Iterator<TController> conScheduled = currentControllers.iterator();
            boolean found = false;
            
            // We'll cycle check every controller in memory with every controller
            // the server has to determine whether our memory list is accurate.
            while ( conScheduled.hasNext() )
            {
                // get the next item in server list and save to a local String
                // for comparison with [key]
                TController next = conScheduled.next();
                // This key must be built the same way as the one added to controllersList in
                // execute(), or every controller would look removed.
                String scheduledKey = next.getDeviceIp() + ":" + next.getDevicePort();
                
                // If the reference key matches any of the keys in the controllers
                // list, we have the same controllers and no cleanup is needed.
                if ( key.equals( scheduledKey ) )
                {
                    found = true;
                }
            }
            
            // We must schedule this controller for cleanup since it no longer
            // exists on the server
            if ( !found )
            {
                // Just in case, pull out the host/port from the key
                String rHost = key.substring(0,key.indexOf(':'));
                String rPort = key.substring(key.indexOf(':')+1,key.length());
                toRemove.add(key);
                
                // kill the job
                try {
                    // If removing the job fails, the failure is logged and the key is still
                    // dropped from memory below.
                    removeJobForIpAndPort(rHost, rPort);
                } catch (SchedulerException ex) {
                    java.util.logging.Logger.getLogger(RefreshPlannerJob.class.getName()).log(Level.WARNING, null, ex);
                }
                
            }
            
        } // END: while ( conI.hasNext() )
        
        // Go through the objects in memory that need to be removed using
        // the staging area
        Iterator<String> removingI = toRemove.iterator();
        while ( removingI.hasNext() )
        {
            // remove the IP:Port pair from the scheduling list
            String next = removingI.next();
            TcwAgent.controllersList.remove( next );
            // Removing the stored rate makes a controller that reappears in the DB count as new
            // and get rescheduled.
            TcwAgent.refreshTimes.remove( next );
        }
        
    }
    
    /**
     * 
     * @param ip
     * @param port
     * @param repeatInterval in seconds
     */
    public synchronized void scheduleJobForIpAndPort( String ip , String port, int repeatInterval) throws SchedulerException
    {
        
        String jobId = ip + "_" + port;
        String triggerId = jobId + "_trigger";
        
        // TcwJob receives the ip and port through its job data map.
        JobDetail job = JobBuilder.newJob(TcwJob.class)
                    .withIdentity(jobId, "refresher")
                    .usingJobData("ip",ip)
                    .usingJobData("port",port)
                    .build();
        
            // Trigger the job now and repeat it at the given interval
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(triggerId, "refresher")
                    .startNow()
                    .withSchedule( SimpleScheduleBuilder.simpleSchedule()
                            .withIntervalInSeconds(repeatInterval)
                            .repeatForever()
                        )
                    .build();
            
            // Tell quartz to schedule the job using our trigger
            TcwAgent.scheduler().scheduleJob(job, trigger);
            Log.debug("Refresher task "+jobId + " scheduled.");
        
    }
    
    /**
     * Does nothing when no refresh job exists for the pair.
     */
    public synchronized void removeJobForIpAndPort( String ip, String port )
            throws SchedulerException
    {
            String jobId = ip + "_" + port;
            String triggerId = jobId + "_trigger";
            
            JobKey jk = new JobKey( jobId,"refresher");
            TriggerKey tk = new TriggerKey( triggerId, "refresher" );

             // Check to see if a job exists for this server
            if ( TcwAgent.scheduler().checkExists(jk))
            {
                // Switching off the trigger first
                   Log.debug("Job " + jk.getName() + " exists. Unscheduling..");
                   TcwAgent.scheduler().unscheduleJob( tk );
                   Log.debug("Job "+jk.getName()+" unscheduled. Deleting..");
                   TcwAgent.scheduler().deleteJob( jk );
            }
        
    }
}
