/*
 * Checks two helpers the screens use. DateParser is run against feed date styles with and without
 * zones, partial ISO forms and inputs with trailing text. ActivityLauncher must show a toast for a
 * class name that cannot be found. utc builds the expected instants in UTC, so results are
 * compared as epoch milliseconds.
 */
package com.mivorio.dev295341.app794002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FrameworkRulesTest {

    /**
     * The month argument is one-based and converted to Calendar's zero-based field, so 5 is set as
     * 4. clear runs first so unset fields, milliseconds included, are zero rather than the current
     * time.
     */
    private static long utc(int year, int month, int day, int hour, int minute, int second) {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTimeInMillis();
    }

    @Test
    public void dateParserReadsEachFormatWhole() {
        long noon = utc(2024, 5, 1, 12, 0, 0);
        assertEquals(noon, DateParser.parse("Wed, 01 May 2024 12:00:00 +0000").getTime());
        assertEquals(noon, DateParser.parse("Wed, 01 May 2024 12:00:00 GMT").getTime());
        // Offsets are applied, so 14:00 at +0200 is the same instant as 12:00 at UTC. Spaces
        // around an ISO string are ignored.
        assertEquals(noon, DateParser.parse("Wed, 01 May 2024 14:00 +0200").getTime());
        assertEquals(noon, DateParser.parse("01 May 2024 12:00:00 +0000").getTime());
        assertEquals(noon + 250, DateParser.parse("2024-05-01T12:00:00.250Z").getTime());
        assertEquals(noon, DateParser.parse(" 2024-05-01T14:00:00+02:00 ").getTime());
        // Partial ISO forms only have to parse. Text after a whole date makes the result null, as
        // do free words and a null input.
        assertNotNull(DateParser.parse("2024-05-01T12:00:00"));
        assertNotNull(DateParser.parse("2024-05-01 12:00:00"));
        assertNotNull(DateParser.parse("2024-05-01"));
        assertNotNull(DateParser.parse("2024-05"));
        assertNotNull(DateParser.parse("2024"));
        assertNull(DateParser.parse("2024-05-01 and more"));
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse(null));

        // The string from now() must parse back to within 1.5 seconds of the clock, which keeps
        // its format in step with what parse accepts.
        long now = System.currentTimeMillis();
        Date back = DateParser.parse(DateParser.now());
        assertTrue(Math.abs(back.getTime() - now) < 1500);
    }

    @Test
    public void activityLauncherToastsUnknownClasses() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // An unknown class name with an empty Pair array must end in a toast naming the label
        // rather than an exception.
        ActivityLauncher.launch(dashboard, "com.mivorio.dev295341.app794002.Nothing", "Nothing", new Pair[0]);
        assertEquals("Failed to open Nothing", ShadowToast.getTextOfLatestToast());
    }
}
