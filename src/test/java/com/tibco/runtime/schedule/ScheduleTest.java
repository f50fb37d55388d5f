package com.tibco.runtime.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.runtime.schedule.helpers.IntervalSchedule;
import com.tibco.runtime.schedule.helpers.SchedulerImpl;
import com.tibco.runtime.schedule.helpers.TimeOfDaySchedule;
import com.tibco.util.timezone.Timezone;

import java.time.Instant;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class ScheduleTest {

    static final int H = ScheduleConfig.MILLISECONDS_PER_HOUR;

    /** A schedule's settings as a caller's configuration would give them. */
    static class Config implements IntervalScheduleConfig, TimeOfDayScheduleConfig {
        String zone = "GMT", days = "UMTWRFS", daysOfMonth = null;
        int interval = H, from = 0, to = 0;
        int[] times = {};
        boolean dst = false;
        public boolean getDSTEnabled() { return dst; }
        public boolean getIncludeDayOfWeek(char day) { return days.indexOf(day) >= 0; }
        public String getDaysOfMonth() { return daysOfMonth; }
        public String getTimezoneId() { return zone; }
        public int getInterval() { return interval; }
        public int getFromTime() { return from; }
        public int getToTime() { return to; }
        public int[] getFireTimesOfDay() { return times; }
    }

    static long at(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    static String next(IntervalScheduleConfig c, String from) {
        return Instant.ofEpochMilli(new IntervalSchedule(c).getNextTime(at(from))).toString();
    }

    static String nextOfDay(TimeOfDayScheduleConfig c, String from) {
        return Instant.ofEpochMilli(new TimeOfDaySchedule(c).getNextTime(at(from))).toString();
    }

    @Test
    public void intervalScheduleNextTime() {
        Config c = new Config();
        c.interval = 15 * 60 * 1000;
        assertEquals("2026-03-02T08:15:00Z", next(c, "2026-03-02T08:00:00Z"));
        c.days = "MTWRF";
        assertEquals("2026-03-09T00:00:00Z", next(c, "2026-03-06T23:50:00Z"));
        c.from = 9 * H;
        c.to = 17 * H;
        assertEquals("2026-03-09T09:00:00Z", next(c, "2026-03-06T16:50:00Z"));
        c.zone = "EST";
        assertEquals("2026-03-09T14:00:00Z", next(c, "2026-03-06T21:50:00Z"));
    }

    @Test
    public void dayOfMonthFilters() {
        Config c = new Config();
        c.daysOfMonth = "";
        assertEquals("2026-03-02T09:00:00Z", next(c, "2026-03-02T08:00:00Z"));
        c.daysOfMonth = "1,15";
        assertEquals("2026-03-15T00:00:00Z", next(c, "2026-03-02T08:00:00Z"));
        c.daysOfMonth = "3 4";
        assertEquals("2026-03-03T00:00:00Z", next(c, "2026-03-02T08:00:00Z"));
        c.daysOfMonth = "31";
        assertEquals("2026-10-31T00:00:00Z", next(c, "2026-09-01T08:00:00Z"));
        c.times = new int[] {9 * H};
        assertEquals("2026-10-31T09:00:00Z", nextOfDay(c, "2026-09-01T08:00:00Z"));
    }

    @Test
    public void daysAreTakenInTheSchedulesZone() {
        TimeZone host = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Config c = new Config();
            c.zone = "Asia/Tokyo";
            c.daysOfMonth = "15";
            assertEquals("2026-03-14T20:00:00Z", next(c, "2026-03-14T19:00:00Z"));
            c.daysOfMonth = null;
            c.days = "M";
            assertEquals("2026-03-15T16:30:00Z", next(c, "2026-03-15T15:30:00Z"));
        } finally {
            TimeZone.setDefault(host);
        }
    }

    @Test
    public void offsetsAreThoseOfTheDateConverted() {
        Config c = new Config();
        c.zone = "Europe/Paris";
        c.from = 9 * H;
        c.to = 17 * H;
        assertEquals("2026-07-01T08:00:00Z", next(c, "2026-07-01T05:00:00Z"));
        c.dst = true;
        assertEquals("2026-07-01T07:00:00Z", next(c, "2026-07-01T05:00:00Z"));
        assertEquals("2026-01-05T08:00:00Z", next(c, "2026-01-05T06:00:00Z"));
    }

    @Test
    public void intervalWindows() {
        Config c = new Config();
        c.from = 22 * H;
        c.to = 2 * H;
        assertEquals("2026-03-02T23:00:00Z", next(c, "2026-03-02T22:00:00Z"));
        assertEquals("2026-03-03T01:00:00Z", next(c, "2026-03-03T00:00:00Z"));
        assertEquals("2026-03-03T22:00:00Z", next(c, "2026-03-03T02:00:00Z"));
        c.from = 9 * H;
        c.to = 0;
        assertEquals("2026-03-02T09:00:00Z", next(c, "2026-03-02T03:00:00Z"));
    }

    @Test
    public void timeOfDayScheduleTakesTheEarliestTimeStillToCome() {
        Config c = new Config();
        c.times = new int[] {17 * H, 9 * H};
        assertEquals("2026-03-02T09:00:00Z", nextOfDay(c, "2026-03-02T08:00:00Z"));
        assertEquals("2026-03-02T17:00:00Z", nextOfDay(c, "2026-03-02T09:00:00Z"));
        assertEquals("2026-03-03T09:00:00Z", nextOfDay(c, "2026-03-02T17:00:01Z"));
        c.days = "";
        assertEquals(0, new TimeOfDaySchedule(c).getNextTime(at("2026-03-02T08:00:00Z")));
    }

    /** Fires every 100 ms, counting; unregisters itself at its last firing. */
    static class Handler implements EventHandler {
        final AtomicInteger fired = new AtomicInteger();
        final CountDownLatch latch;
        final int last;
        Handler(int last) {
            this.last = last;
            latch = new CountDownLatch(last);
        }
        public long getNextTime(long now) { return now + 100; }
        public void onFire(Scheduler s) {
            if (fired.incrementAndGet() == last) s.unregister(this);
            latch.countDown();
        }
    }

    @Test
    public void schedulerFiresHandlersOnItsThread() throws Exception {
        SchedulerImpl scheduler = new SchedulerImpl("test-scheduler");
        try {
            Handler three = new Handler(3);
            Handler once = new Handler(1);
            Handler forever = new Handler(Integer.MAX_VALUE);
            scheduler.register(three);
            scheduler.register(once);
            scheduler.register(forever);
            assertTrue(three.latch.await(5, TimeUnit.SECONDS));
            assertTrue(once.latch.await(5, TimeUnit.SECONDS));
            scheduler.unregister(forever);
            int stopped = forever.fired.get();
            Thread.sleep(400);
            assertEquals(3, three.fired.get());
            assertEquals(1, once.fired.get());
            assertTrue(forever.fired.get() <= stopped + 1);
        } finally {
            scheduler.terminate();
        }
    }

    @Test
    public void timeOfDayHandlerFiresOncePerTime() throws Exception {
        Config c = new Config();
        long now = System.currentTimeMillis();
        c.times = new int[] {(int) ((now + 600) % (24 * H)), (int) ((now + 300) % (24 * H))};
        TimeOfDaySchedule schedule = new TimeOfDaySchedule(c);
        AtomicInteger fired = new AtomicInteger();
        CountDownLatch both = new CountDownLatch(2);
        SchedulerImpl scheduler = new SchedulerImpl("time-of-day-scheduler");
        try {
            scheduler.register(new EventHandler() {
                public long getNextTime(long current) { return schedule.getNextTime(current); }
                public void onFire(Scheduler s) {
                    fired.incrementAndGet();
                    both.countDown();
                }
            });
            assertTrue(both.await(5, TimeUnit.SECONDS));
            Thread.sleep(400);
            assertEquals(2, fired.get());
        } finally {
            scheduler.terminate();
        }
    }

    @Test
    public void aHandlerMayTerminateTheSchedulerFromOnFire() throws Exception {
        CountDownLatch returned = new CountDownLatch(1);
        SchedulerImpl scheduler = new SchedulerImpl("terminated-from-on-fire");
        scheduler.register(new EventHandler() {
            public long getNextTime(long now) { return now + 100; }
            public void onFire(Scheduler s) {
                s.terminate();
                returned.countDown();
            }
        });
        assertTrue(returned.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void timezoneList() {
        TimeZone host = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            String id = Timezone.getSystemTimezoneId();
            assertTrue(Arrays.asList(Timezone.getTimeZoneIdList()).contains(id));
            assertEquals(9 * H, TimeZone.getTimeZone(id).getRawOffset());
            assertEquals(false, Timezone.getEnableDST());
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
            assertEquals(true, Timezone.getEnableDST());
        } finally {
            TimeZone.setDefault(host);
        }
    }
}
