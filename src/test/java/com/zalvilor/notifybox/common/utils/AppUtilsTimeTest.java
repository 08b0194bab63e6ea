/*
 * Checks the time labels AppUtils builds from a millisecond timestamp against the real clock: the
 * minute buckets of formatRelativeTime, the day labels of formatRelativeDate and formatDateLabel,
 * and calendar-day comparison in isSameDay.
 */
package com.zalvilor.notifybox.common.utils;

import android.content.Context;

import com.zalvilor.notifybox.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AppUtilsTimeTest extends AppTestBase {

    private static final long MIN = 60_000L;
    /**
     * One day in milliseconds: 24 × 60 × 60,000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * MIN;

    @Test
    public void timeLabelsFollowTheirRules() {
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        assertEquals("1 min ago", AppUtils.formatRelativeTime(app, now - 30_000));
        // A time five minutes in the future still reads as the smallest bucket, not as a negative
        // age.
        assertEquals("1 min ago", AppUtils.formatRelativeTime(app, now + 5 * MIN));
        // Seven minutes reads as "10 min ago" and exactly ten as "15 min ago", so the label names
        // a step above the elapsed minutes.
        assertEquals("10 min ago", AppUtils.formatRelativeTime(app, now - 7 * MIN));
        assertEquals("15 min ago", AppUtils.formatRelativeTime(app, now - 10 * MIN));
        // Past the minute buckets, 90 minutes back shows as the clock time in the default time
        // zone.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now - 90 * MIN)),
                AppUtils.formatRelativeTime(app, now - 90 * MIN));

        String threeDaysAgo = new SimpleDateFormat("yy/MM/dd").format(new Date(now - 3 * DAY));
        assertEquals("1 min ago", AppUtils.formatRelativeDate(app, now));
        // Older than yesterday, both date methods fall back to a yy/MM/dd date; they differ only
        // for the present moment.
        assertEquals("Yesterday", AppUtils.formatRelativeDate(app, now - DAY));
        assertEquals(threeDaysAgo, AppUtils.formatRelativeDate(app, now - 3 * DAY));
        assertEquals("Today", AppUtils.formatDateLabel(app, now));
        assertEquals("Yesterday", AppUtils.formatDateLabel(app, now - DAY));
        assertEquals(threeDaysAgo, AppUtils.formatDateLabel(app, now - 3 * DAY));

        // The deprecated Date constructor counts years from 1900 and months from zero. The pairs
        // test one minute across midnight, the same day number a month apart, and the same date a
        // year apart.
        assertTrue(AppUtils.isSameDay(new Date(124, 2, 5, 0, 0), new Date(124, 2, 5, 23, 59)));
        assertFalse(AppUtils.isSameDay(new Date(124, 2, 5, 23, 59), new Date(124, 2, 6, 0, 0)));
        assertFalse(AppUtils.isSameDay(new Date(124, 2, 5), new Date(124, 3, 5)));
        assertFalse(AppUtils.isSameDay(new Date(124, 2, 5), new Date(123, 2, 5)));
    }
}
