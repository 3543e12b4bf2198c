/*
 * Runs TcwAgent.start on its own thread and waits up to 10 s for each of the four recurring
 * planner, push and watchdog jobs to be scheduled. It then expects stop to end that thread within
 * 15 s and to set serverStopped.
 */
package cc.calridex.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.quartz.JobKey;

public class TcwAgentTest {

    @Test
    public void startSchedulesTheRecurringJobsAndStopEndsTheAgent() throws Exception {
        TestDb.clear();
        TcwAgent.scheduler(); // created here, not by two threads at once
        Thread agent = new Thread(TcwAgent::start);
        agent.start();
        JobKey[] recurring = {new JobKey("refreshplannerjob", "planner"), new JobKey("queueplannerjob", "planner"),
                new JobKey("pushstatusjob", "pushstatus"), new JobKey("watchdogjob", "watchdog")};
        for (JobKey job : recurring) {
            for (int i = 0; i < 100 && !TcwAgent.scheduler().checkExists(job); i++) {
                Thread.sleep(100);
            }
            assertTrue(job + " scheduled", TcwAgent.scheduler().checkExists(job));
        }

        TcwAgent.stop();
        agent.join(15000);
        assertFalse(agent.isAlive());
        assertTrue(TcwAgent.serverStopped);
    }
}
