/*
 * Checks that RefreshPlannerJob keeps one Quartz job per controller in group 'refresher'. The job
 * is named ip_port and its trigger ip_port_trigger. The repeat interval is refresh_rate in
 * milliseconds, a changed rate reschedules the job, and a controller marked deleted loses its job
 * while the others keep theirs.
 */
package cc.calridex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerKey;

public class RefreshPlannerJobTest {

    @After
    public void forgetJobs() throws Exception {
        // The scheduler and TcwAgent's static lists outlive a test, so they are cleared or later
        // tests would see these jobs.
        TcwAgent.scheduler().clear();
        TcwAgent.controllersList.clear();
        TcwAgent.refreshTimes.clear();
    }

    @Test
    public void controllerGetsItsJobRescheduledOnANewRateAndLosesItWhenRemoved() throws Exception {
        TestDb.clear();
        TestDb.controller("1", "TCW240B", 40001, null, null, 10);
        long removed = TestDb.controller("1", "TCW240B", 40002, null, null, 10);
        RefreshPlannerJob planner = new RefreshPlannerJob();
        Scheduler scheduler = TcwAgent.scheduler();
        TriggerKey trigger = new TriggerKey("127.0.0.1_40002_trigger", "refresher");

        planner.execute(null);
        // refresh_rate 10 becomes a repeat interval of 10000 ms.
        assertEquals(10000, ((SimpleTrigger) scheduler.getTrigger(trigger)).getRepeatInterval());

        TestDb.update("UPDATE controllers SET refresh_rate = 30 WHERE controller_id = ?", removed);
        // Same controller, rate now 30, gives 30000 ms, so the planner must act on changed rates
        // and not only on new controllers.
        planner.execute(null);
        assertEquals(30000, ((SimpleTrigger) scheduler.getTrigger(trigger)).getRepeatInterval());

        TestDb.update("UPDATE controllers SET deleted = '1' WHERE controller_id = ?", removed);
        planner.execute(null);
        assertFalse(scheduler.checkExists(new JobKey("127.0.0.1_40002", "refresher")));
        assertTrue(scheduler.checkExists(new JobKey("127.0.0.1_40001", "refresher")));
    }
}
