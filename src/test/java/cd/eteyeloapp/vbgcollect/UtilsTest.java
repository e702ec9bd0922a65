/*
 * Fixes the exact outputs of the Utils date helpers for hand-picked dates built by one local
 * parser, so a change to date-only comparison, the age format or month-folder labels and limits
 * fails here.
 */
package cd.eteyeloapp.vbgcollect;

import cd.eteyeloapp.vbgcollect.entities.Folder;
import cd.eteyeloapp.vbgcollect.utils.Utils;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The date rules the form list and the form page rest on: comparisons, ages and month folders. */
public class UtilsTest {

    /**
     * The pattern is numeric only, so the French locale does not change parsing; every date uses
     * the default time zone.
     */
    private static Date at(String dayAndTime) throws Exception {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.FRENCH).parse(dayAndTime);
    }

    @Test
    public void compareDatesGivesTheSignAndIgnoresTheTimeForDateOnly() throws Exception {
        // Fifteen hours apart on one day: equal with the date-only flag, -1 without it.
        assertEquals(0, Utils.compareDates(at("15-03-2024 08:00"), at("15-03-2024 23:00"), true));
        assertEquals(-1, Utils.compareDates(at("15-03-2024 08:00"), at("15-03-2024 23:00"), false));
        assertEquals(-1, Utils.compareDates(at("31-12-2023 23:00"), at("01-01-2024 00:00"), true));
        assertEquals(1, Utils.compareDates(at("02-01-2025 00:00"), at("15-03-2024 23:00"), true));
        // the time of day is dropped
        assertEquals(at("15-03-2024 00:00"), Utils.getSimpleDate(at("15-03-2024 17:45")));
    }

    @Test
    public void ageIsInYearsThenMonthsThenDaysAndNegativeForABirthAfterTheReference() throws Exception {
        Date reference = at("15-03-2024 10:00");
        // From 12-05-1998 to 15-03-2024 is 25 years, 10 months and 3 days, and only the whole
        // years show, with no suffix.
        assertEquals("25", Utils.getAgeMonthByDate(at("12-05-1998 00:00"), reference));
        // the birthday of the year is not reached yet
        assertEquals("13", Utils.getAgeMonthByDate(at("16-03-2010 00:00"), reference));
        assertEquals("14", Utils.getAgeMonthByDate(at("15-03-2010 00:00"), reference));
        // Under a year the age is whole months with M: 01-12-2023 to 15-03-2024 is 3 months and 14
        // days.
        assertEquals("3M", Utils.getAgeMonthByDate(at("01-12-2023 00:00"), reference));
        assertEquals("11M", Utils.getAgeMonthByDate(at("16-03-2023 00:00"), reference));
        // Under a month it is days with J: 3 to 15 March is 12 days.
        assertEquals("12J", Utils.getAgeMonthByDate(at("03-03-2024 00:00"), reference));
        // borrowing the days of February 2024 (29)
        assertEquals("24J", Utils.getAgeMonthByDate(at("20-02-2024 00:00"), reference));
        assertEquals("0J", Utils.getAgeMonthByDate(at("15-03-2024 00:00"), reference));
        // A birth after the reference gives the text -1.
        assertEquals("-1", Utils.getAgeMonthByDate(at("20-03-2024 00:00"), reference));
    }

    @Test
    public void monthFolderIsNamedAfterItsMonthAndRefusedBefore2010OrForABadMonth() {
        // The id is a year times 100 plus a month; the label is the French month name followed by
        // the year.
        Folder folder = Utils.createFolder(202303);
        assertEquals(202303, folder.getFolderId());
        assertEquals("Mars 2023", folder.getLabel());
        assertEquals("Janvier 2010", Utils.createFolder(201001).getLabel());
        assertEquals("Décembre 2024", Utils.createFolder(202412).getLabel());
        // A rejected id gives null: a year before 2010, month 00 or month 13.
        assertNull(Utils.createFolder(200912));
        assertNull(Utils.createFolder(202300));
        assertNull(Utils.createFolder(202313));
    }
}
