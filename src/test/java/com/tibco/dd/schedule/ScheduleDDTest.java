/*
 * Parses a schedule descriptor with an interval configuration and a time-of-day configuration,
 * round-trips it through read() and checks the next firing time each computes. The checks include
 * time-zone and daylight-saving conversion. The second test hands the interval configuration's
 * getNextTime to a running SchedulerImpl and waits for two firings, so the descriptor drives real
 * scheduling.
 */
package com.tibco.dd.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.runtime.schedule.EventHandler;
import com.tibco.runtime.schedule.Scheduler;
import com.tibco.runtime.schedule.helpers.SchedulerImpl;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiParserTest;

import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class ScheduleDDTest {

    /**
     * fireTimeOfDay is milliseconds after midnight: 32400000 is 9 × 3600000, which is 09:00. The
     * interval configuration lists all seven day letters and fires every 300 milliseconds.
     */
    static final String XML = "<s:Schedule xmlns:s='http://www.tibco.com/xmlns/schedule'>"
            + "<n:name xmlns:n='http://www.tibco.com/xmlns/dd'>Poller</n:name>"
            + "<s:IntervalScheduleConfiguration><s:configName>often</s:configName><s:daysOfWeek>UMTWRFS</s:daysOfWeek>"
            + "<s:timeZone>GMT</s:timeZone><s:dstEnabled>false</s:dstEnabled><s:scheduleInterval>300</s:scheduleInterval>"
            + "<s:fromTime>0</s:fromTime><s:toTime>0</s:toTime></s:IntervalScheduleConfiguration>"
            + "<s:TimeOfDayScheduleConfiguration><s:configName>mornings</s:configName><s:daysOfWeek>MTWRF</s:daysOfWeek>"
            + "<s:timeZone>GMT</s:timeZone><s:dstEnabled>false</s:dstEnabled><s:fireTimeOfDay>32400000</s:fireTimeOfDay>"
            + "</s:TimeOfDayScheduleConfiguration>"
            + "<s:selectedScheduleConfigurationName>often</s:selectedScheduleConfigurationName></s:Schedule>";

    /**
     * Returns the re-read copy, so both tests work on what the descriptor wrote rather than on the
     * parsed input.
     */
    static ScheduleDD read() throws Exception {
        ScheduleDD dd = new ScheduleDD();
        dd.fromXiNode(XiParserTest.parse(XML).getFirstChild());
        ScheduleDD copy = new ScheduleDD();
        copy.fromXiNode(dd.toXiNode(new XiFactory()));
        return copy;
    }

    @Test
    public void readWrittenBackAndGivesNextTimes() throws Exception {
        ScheduleDD dd = read();
        assertEquals("Poller", dd.getName());
        assertEquals(2, dd.getAvailableConfigurations().size());
        ScheduleDDConfig selected = dd.getSelectedScheduleConfiguration();
        assertEquals("often", selected.getName());
        long now = System.currentTimeMillis();
        // The next time is exactly now plus the 300 interval, with no rounding to a boundary.
        assertEquals(300, ((IntervalScheduleDDConfig) selected).getNextTime(now) - now);

        TimeOfDayScheduleDDConfig mornings = (TimeOfDayScheduleDDConfig) dd.getAvailableConfigurations().get(1);
        long friday = Instant.parse("2026-03-06T10:00:00Z").toEpochMilli();
        // Ten o'clock on a Friday is past 09:00, and MTWRF leaves out the weekend, so the next
        // firing is Monday at 09:00 GMT.
        assertEquals("2026-03-09T09:00:00Z", Instant.ofEpochMilli(mornings.getNextTime(friday)).toString());

        mornings.setTimezoneId("Europe/Paris");
        mornings.setDSTEnabled(true);
        long july = Instant.parse("2026-07-01T12:00:00Z").toEpochMilli();
        // In July, with DST on, the zone is two hours ahead of GMT, and local2GMT undoes
        // GMT2Local.
        assertEquals(2 * 3600000, mornings.GMT2Local(july) - july);
        assertEquals(july, mornings.local2GMT(july + 2 * 3600000));
    }

    @Test
    public void descriptorBuiltScheduleFiresThroughTheScheduler() throws Exception {
        final IntervalScheduleDDConfig often = (IntervalScheduleDDConfig) read().getSelectedScheduleConfiguration();
        // A count of two makes the test wait for a second firing, so the handler must be asked
        // again for a next time after firing once.
        final CountDownLatch fired = new CountDownLatch(2);
        SchedulerImpl scheduler = new SchedulerImpl("schedule-dd");
        try {
            scheduler.register(new EventHandler() {
                public long getNextTime(long now) { return often.getNextTime(now); }
                public void onFire(Scheduler s) { fired.countDown(); }
            });
            assertTrue(fired.await(5, TimeUnit.SECONDS));
        } finally {
            // terminate runs even when the wait times out, stopping the scheduler.
            scheduler.terminate();
        }
    }
}
