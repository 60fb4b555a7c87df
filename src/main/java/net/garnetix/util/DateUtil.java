/*
 * Converts between the app's text date forms (year-month-day with dashes, a "HH:mm" time after a
 * space, and year-month), epoch milliseconds, and display strings built from localized month and
 * weekday names. Parsing methods write fields into one static Calendar and read its millis. The
 * field getters set that same calendar to a time and read one field, so each call overwrites what
 * the previous call left there. Month and weekday names are cached in static tables that are
 * filled at class load and rebuilt by updateResources, which must run after the locale or string
 * resources change for names to follow. Month indexes differ between methods: some take 0 to 11 as
 * Calendar does, others take 1 to 12.
 */
package net.garnetix.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import net.garnetix.Garnetix;
import net.garnetix.R;

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Static-only holder: the private constructor blocks instances, and all state lives in the static
 * fields below.
 */
public final class DateUtil {
    public static final String DASH = "-";
    private static final String SPACE = " ";
    private static final String DOT = ".";
    private static final String COLON = ":";

    /**
     * Shared by every parse method and field getter; updateResources does not rebuild it, so it
     * keeps the locale it was created with.
     */
    private static Calendar calendar = Calendar.getInstance(Garnetix.getLocale());
    /**
     * Full month names in the format ("MMMM") form for the device default locale, keyed 0 to 11.
     */
    private static LinkedHashMap<Integer, String> monthNames = generateLocaleMonth();
    /**
     * Capitalized short standalone month names in the app locale, indexed 0 to 11; fullMonthNames
     * below holds the full form.
     */
    private static String[] months = generateMonthsArray(true);
    private static String[] fullMonthNames = generateMonthsArray(false);

    /**
     * Keys follow Calendar.DAY_OF_WEEK (1 Sunday through 7 Saturday), so a value from
     * getWeekDayFromDate can be looked up directly.
     */
    private static LinkedHashMap<Integer, String> DAY_CODES_DEFAULT = new LinkedHashMap<Integer, String>() {{
        put(1, Garnetix.getStr(R.string.sun));
        put(2, Garnetix.getStr(R.string.mon));
        put(3, Garnetix.getStr(R.string.tue));
        put(4, Garnetix.getStr(R.string.wed));
        put(5, Garnetix.getStr(R.string.thu));
        put(6, Garnetix.getStr(R.string.fri));
        put(7, Garnetix.getStr(R.string.sat));
    }};

    /**
     * Keys follow ISO numbering (1 Monday through 7 Sunday); Sunday is inserted first, so
     * iteration starts on Sunday as it does in the map above.
     */
    private static LinkedHashMap<Integer, String> DAY_CODES = new LinkedHashMap<Integer, String>() {{
        put(7, Garnetix.getStr(R.string.sun));
        put(1, Garnetix.getStr(R.string.mon));
        put(2, Garnetix.getStr(R.string.tue));
        put(3, Garnetix.getStr(R.string.wed));
        put(4, Garnetix.getStr(R.string.thu));
        put(5, Garnetix.getStr(R.string.fri));
        put(6, Garnetix.getStr(R.string.sat));
    }};

    private DateUtil() {}

    /**
     * Formats twelve standalone ("L") month names in the app locale, uppercases the first letter,
     * and cuts the short form to at most three characters, so a four-letter short name keeps its
     * first three.
     */
    private static String[] generateMonthsArray(boolean isShort) {
        String[] months = new String[12];
        SimpleDateFormat dateFormat = new SimpleDateFormat(isShort ? "LLL" : "LLLL", Garnetix.getLocale());
        Calendar cal = Calendar.getInstance();
        // The day is pinned to 1 before stepping months; otherwise a current day of 31 would make
        // month index 1 (February) roll into March, and a name would repeat.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 12; i++) {
            cal.set(Calendar.MONTH, i);
            String month_name = dateFormat.format(new Date(cal.getTimeInMillis()));
            // Only the first character is uppercased, using the app locale; the rest keeps the
            // formatter's case.
            month_name = String.valueOf(month_name.charAt(0)).toUpperCase(Garnetix.getLocale())
                    + month_name.substring(1, month_name.length());
            if (isShort) month_name = month_name.substring(0, Math.min(3, month_name.length()));
            months[i] = month_name;
        }
        return months;
    }


    /**
     * Uses the device default locale rather than the app locale, and the format form rather than
     * the standalone form, keyed 0 to 11.
     */
    private static LinkedHashMap<Integer, String> generateLocaleMonth() {
        LinkedHashMap<Integer, String> monthList = new LinkedHashMap<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 12; i++) {
            cal.set(Calendar.MONTH, i);
            monthList.put(i, dateFormat.format(new Date(cal.getTimeInMillis())));
        }
        return monthList;
    }

    /**
     * Position is 0 to 11; anything else throws ArrayIndexOutOfBoundsException.
     */
    public static String getMonth(int position) {
        return months[position];
    }

    public static String getFullMonth(int position) {
        return fullMonthNames[position];
    }

    /**
     * Rebuilds all five name tables from the current locale and string resources; the shared
     * calendar is left as it is.
     */
    public static void updateResources() {
        monthNames = generateLocaleMonth();
        months = generateMonthsArray(true);
        fullMonthNames = generateMonthsArray(false);
        DAY_CODES_DEFAULT = new LinkedHashMap<Integer, String>() {{
            put(1, Garnetix.getStr(R.string.sun));
            put(2, Garnetix.getStr(R.string.mon));
            put(3, Garnetix.getStr(R.string.tue));
            put(4, Garnetix.getStr(R.string.wed));
            put(5, Garnetix.getStr(R.string.thu));
            put(6, Garnetix.getStr(R.string.fri));
            put(7, Garnetix.getStr(R.string.sat));
        }};
        DAY_CODES = new LinkedHashMap<Integer, String>() {{
            put(7, Garnetix.getStr(R.string.sun));
            put(1, Garnetix.getStr(R.string.mon));
            put(2, Garnetix.getStr(R.string.tue));
            put(3, Garnetix.getStr(R.string.wed));
            put(4, Garnetix.getStr(R.string.thu));
            put(5, Garnetix.getStr(R.string.fri));
            put(6, Garnetix.getStr(R.string.sat));
        }};
    }

    /**
     * Key is 0 to 11; any other key returns null.
     */
    public static String getMonthName(int monthPosition) {
        return monthNames.get(monthPosition);
    }

    /**
     * Takes a Calendar day-of-week number; keys outside 1 to 7 return null.
     */
    public static String getDayName(int key) {
        return DAY_CODES_DEFAULT.get(key);
    }

    /**
     * Takes an ISO day number, where 7 is Sunday.
     */
    public static String getDay(int dayCode) {
        return DAY_CODES.get(dayCode);
    }
    //region Parse Date

    public static long getMillis(String date) {
        // Expects year-month-day separated by dashes; fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        String[] parseString = date.split(DASH);
        // Starting from the current time puts the calendar in a known state; the date fields are
        // then overwritten and the time zeroed, giving local midnight of that day.
        calendar.setTimeInMillis(System.currentTimeMillis());

        setDateToCalendar(parseString);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    public static long getMillisFromMonthDate(String date) {
        // Expects "year-month", as produced by createMonth; a month part of "03" becomes Calendar
        // index 2.
        String[] parse = date.split(DASH);
        // The time is reset to midnight, so no value left in the shared calendar carries over.
        calendar.set(Calendar.MONTH, Integer.valueOf(parse[1]) - 1);
        calendar.set(Calendar.YEAR, Integer.valueOf(parse[0]));
        // Day 1 makes the result the start of that month.
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }


    /**
     * Expects "date time" as produced by createFullUnixDateTime; only the first two
     * space-separated parts are read.
     */
    public static long getMillisWithTime(String date) {
        String[] parseString = date.split(SPACE);
        return createDateTime(parseString[0], parseString[1]);
    }

    /**
     * The time is split on colons and only hour and minute are read, so a seconds part is ignored;
     * the hour goes into the 0 to 23 HOUR_OF_DAY field.
     */
    public static long createDateTime(String date, String time) {
        String[] parseString = date.split(DASH);
        String[] parseTime = time.split(":");
        setDateToCalendar(parseString);

        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parseTime[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parseTime[1]));
        calendar.set(Calendar.SECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Array order is year, month, day; one is subtracted from the month because Calendar months
     * start at 0, so "03" becomes 2.
     */
    private static void setDateToCalendar(String[] parseString) {
        calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(parseString[2]));
        calendar.set(Calendar.MONTH, Integer.valueOf(parseString[1]) - 1);
        calendar.set(Calendar.YEAR, Integer.valueOf(parseString[0]));
    }

    //endregion
    // region Create Date

    public static String getUiTime(int minutes, boolean fullString) {
        // Under an hour, including 0 and negative values, the result is the minutes plus the
        // minute word, and fullString is ignored.
        if (minutes < (60)) {
            return minutes + " " + Garnetix.getStr(R.string.of_minutes);
        }

        // For example, 150 minutes gives hours 2 and minute 30.
        int hours = (minutes / 60);
        int minute = (minutes - (hours * 60));
        // Whole hours: the word is chosen by count, with 1 using hour, 2 to 4 using of_hour and 5
        // or more using of_hours; the short form always uses shortHour.
        if (minute == 0) {
            if (hours == 1) {
                return hours + " "
                        + (fullString ? Garnetix.getStr(R.string.hour) : Garnetix.getStr(R.string.shortHour));
            } else if (hours > 1 && hours < 5) {
                return hours + " " + (fullString ? Garnetix.getStr(R.string.of_hour) : Garnetix.getStr(R.string.shortHour));
            } else {
                return hours + " " + (fullString ? Garnetix.getStr(R.string.of_hours) : Garnetix.getStr(R.string.shortHour));
            }
        } else {
            //1h 29min
            if (hours == 1) {
                // Continuing 150 minutes: the full form is "2", the of_hour word, "30" and the
                // of_minutes word; the short form uses shortHour and shortMin.
                return hours + " " + (fullString ? Garnetix.getStr(R.string.hour) : Garnetix.getStr(R.string.shortHour)) + " " + minute +
                        " " + (fullString ? Garnetix.getStr(R.string.of_minutes) : Garnetix.getStr(R.string.shortMin));
            } else if (hours > 1 && hours < 5) {
                return hours + " " + (fullString ? Garnetix.getStr(R.string.of_hour) : Garnetix.getStr(R.string.shortHour)) + " " + minute +
                        " " + (fullString ? Garnetix.getStr(R.string.of_minutes) : Garnetix.getStr(R.string.shortMin));
            } else {
                return hours + " " + (fullString ? Garnetix.getStr(R.string.of_hours) : Garnetix.getStr(R.string.shortHour)) + " " + minute +
                        " " + (fullString ? Garnetix.getStr(R.string.of_minutes) : Garnetix.getStr(R.string.shortMin));
            }
        }
    }

    /**
     * Takes a dash-separated date string, converts it to millis and reads the fields back,
     * producing "day monthName year".
     */
    public static String createBirthDateFromUnix(String date) {
        long millis = getMillis(date);
        return createBirthDateFromInt(getYearFromDate(millis), getMonthFromDate(millis), getDayFromDate(millis));
    }

    /**
     * Month is 1 to 12 and is looked up in monthNames as month minus 1; day and year are not
     * padded.
     */
    public static String createBirthDateFromInt(int year, int month, int day) {
        StringBuilder date = new StringBuilder();
        date.append(day);
        date.append(SPACE);
        date.append(monthNames.get(month - 1));
        date.append(SPACE);
        date.append(year);
        return date.toString();
    }
    //endregion

    // region Get Values

    public static int getYearFromDate(long time) {
        // Each getter in this region sets the shared calendar to the given time and reads one
        // field, so the result depends only on the argument.
        calendar.setTimeInMillis(time);

        return calendar.get(Calendar.YEAR);
    }

    /**
     * Returns 1 to 12.
     */
    public static int getMonthFromDate(long time) {
        calendar.setTimeInMillis(time);

        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Returns 0 to 11 as Calendar does, which is the index createUIDate(int, int, int) and
     * getMonth expect.
     */
    public static int getCalendarMonthFromDate(long time) {
        calendar.setTimeInMillis(time);

        return calendar.get(Calendar.MONTH);
    }

    /**
     * Returns 1 (Sunday) to 7 (Saturday), matching the getDayName keys.
     */
    public static int getWeekDayFromDate(long time) {
        calendar.setTimeInMillis(time);

        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Reads the second dash-separated part of "year-month" or a full date; "03" parses to 3.
     */
    public static int getMonthFromMonthDate(String date) {
        String[] dateSplit = date.split(DASH);
        return Integer.parseInt(dateSplit[1]);
    }

    public static int getDayFromDate(long time) {
        calendar.setTimeInMillis(time);

        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns 1 to 365, or 366 in a leap year.
     */
    public static int getDayNumber(long time) {
        calendar.setTimeInMillis(time);

        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns 0 to 23.
     */
    public static int getHourFromDate(long time) {
        calendar.setTimeInMillis(time);

        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinutesFromDate(long time) {
        calendar.setTimeInMillis(time);

        return calendar.get(Calendar.MINUTE);
    }

    public static int getSecondsFromDate(long time) {
        calendar.setTimeInMillis(time);

        return calendar.get(Calendar.SECOND);
    }
    //endregion

    // region Create Date and Time for UI

    public static String createUIDate(int min, int hour, int day, int month) {
        // Month is 1 to 12; the time is zero-padded, so minute 5 and hour 9 give "09:05".
        String time = normalizeTime(min, hour, false);
        return day + " " + getMonthName(month - 1) + Constants.AT + time;
    }

    /**
     * Builds padded 24-hour "HH:mm" text first, then converts it with AmPmUtils.
     */
    public static String createUIDateAmPm(int min, int hourOfDay, int day, int monthOfYear) {
        String time = normalizeTime(min, hourOfDay, false);
        return day + " " + getMonthName(monthOfYear - 1) + Constants.AT + AmPmUtils.convertToAmPm(time);
    }

    /**
     * Month is 1 to 12.
     */
    public static String createUIDateWithoutTime(int day, int month) {
        return day + " " + getMonthName(month - 1);
    }

    /**
     * Unlike the overloads above, month here is 0 to 11, which is why createUIDate(long, boolean)
     * passes getCalendarMonthFromDate.
     */
    public static String createUIDate(int day, int month, int year) {
        return day + " " + getMonthName(month) + SPACE + year;
    }

    /**
     * Reads the short month array with a 0 to 11 index.
     */
    public static String createUIDateFullMonth(int day, int month, int year) {
        return day + " " + getMonth(month) + SPACE + year;
    }

    public static String createUIDate(long time, boolean isWithTime) {
        if (isWithTime) {
            // The appended time comes from createTime, so it follows the 24-hour setting.
            return createUIDate(getDayFromDate(time), getCalendarMonthFromDate(time), getYearFromDate(time))
                    + Constants.AT + createTime(time);
        } else {
            return createUIDate(getDayFromDate(time), getCalendarMonthFromDate(time), getYearFromDate(time));
        }
    }

    /**
     * Gives short month names through createUIDateFullMonth.
     */
    public static String createUIDate(long time) {
        return createUIDateFullMonth(getDayFromDate(time), getCalendarMonthFromDate(time), getYearFromDate(time));
    }

    public static String createUiMonth(long time) {
        // getMonthFromDate returns 1 to 12, so one is subtracted for the monthNames key.
        return getDayFromDate(time) + " " + monthNames.get(getMonthFromDate(time) - 1);
    }

    public static String createUITime(String time) {
        return SPACE + Garnetix.getStr(R.string.at) + SPACE + time;
    }

    public static String createUnixTime(int hour, int min) {
        // Both parts are padded, so 7 and 5 give "07:05".
        return normalizeValue(hour) + COLON + normalizeValue(min);
    }

    public static String createUiDate(long time) {
        // All four fields are read before formatting, because each read resets the shared
        // calendar.
        int hour = getHourFromDate(time);
        int min = getMinutesFromDate(time);
        int day = getDayFromDate(time);
        int month = getMonthFromDate(time);

        boolean is24HourFormat = Garnetix.is24HourFormat();
        if (is24HourFormat) {
            return createUIDate(min, hour, day, month);
        } else {
            return createUIDateAmPm(min, hour, day, month);
        }
    }

    public static String createUiDateWithoutTime(long time) {
        return createUIDateWithoutTime(getDayFromDate(time), getMonthFromDate(time));
    }

    public static String createUiDateWithoutTime(String date) {
        long millis = getMillis(date);
        return createUiDateWithoutTime(millis);
    }

    /**
     * The AM/PM conversion receives padded 24-hour text.
     */
    public static String createTime(long mills) {
        int hour = getHourFromDate(mills);
        int min = getMinutesFromDate(mills);

        if (Garnetix.is24HourFormat()) {
            return (normalizeValue(hour) + COLON + normalizeValue(min));
        } else {
            String time = (normalizeValue(hour) + COLON + normalizeValue(min));
            return (AmPmUtils.convertToAmPm(time));
        }
    }

    /**
     * Pads both values to two digits; withSec appends zero seconds, though every call here passes
     * false.
     */
    private static String normalizeTime(int min, int hour, boolean withSec) {
        String minString = String.valueOf(min);
        if (min < 10) minString = "0" + minString;
        String hourString = String.valueOf(hour);
        if (hour < 10) hourString = "0" + hourString;
        if (withSec) return hourString + COLON + minString + ":00";
        else
            return hourString + COLON + minString;
    }

    public static String createDate(int year, int month, int day) {
        // Produces the year-month-day form that getMillis reads back; the year is not padded, and
        // month 3 with day 7 ends in "-03-07".
        return year + DASH + normalizeValue(month) + DASH + normalizeValue(day);
    }

    public static String createDottedDate(int year, int month, int day) {
        // Produces dd.MM.year.
        return normalizeValue(day) + DOT + normalizeValue(month) + DOT + year;
    }

    public static String createDottedDate(long time) {
        return createDottedDate(getYearFromDate(time), getMonthFromDate(time), getDayFromDate(time));
    }

    public static String createMonth(int year, int month) {
        // Produces the year-month form read by getMillisFromMonthDate and getMonthFromMonthDate.
        return year + DASH + normalizeValue(month);
    }

    public static String createDate(long time) {
        return createDate(getYearFromDate(time), getMonthFromDate(time), getDayFromDate(time));
    }

    public static String createMonth(long time) {
        return createMonth(getYearFromDate(time), getMonthFromDate(time));
    }

    /**
     * HH:mm:ss in the 24-hour form, whatever the device's setting.
     */
    public static String createUnixFullTime(long mills) {
        return normalizeTime(getMinutesFromDate(mills), getHourFromDate(mills), false) + COLON
                + normalizeValue(getSecondsFromDate(mills));
    }

    public static String normalizeValue(int value) {
        String normalizedValue = String.valueOf(value);
        // Values 0 to 9 become two digits ("05"); larger values are unchanged, so 100 stays "100".
        if (value < 10) {
            normalizedValue = "0" + normalizedValue;
        }

        return normalizedValue;
    }

    public static String createFullUnixDateTime(long time) {
        // Produces "yyyy-MM-dd HH:mm:ss", which getMillisWithTime can read back (seconds ignored)
        // and which returnCurrentDateIfNull returns.
        return createDate(time) + SPACE + createUnixFullTime(time);
    }

    public static String createTimeRange(long start, long end) {
        // Both ends show only the time.
        return createTime(start) + " - " + createTime(end);
    }

    public static String createUiRange(long start, long end) {
        // The start shows date and time; the end shows only the time.
        return createUiDate(start) + " - " + createTime(end);
    }

    public static String cutSeconds(String time) {
        String[] split = time.split(":");
        // Three colon-separated parts drop the last three characters, so "10:30:15" becomes
        // "10:30"; this assumes two-digit seconds, and two-part input is returned unchanged.
        boolean isWithSeconds = split.length == 3;
        return isWithSeconds ? time.substring(0, time.length() - 3) : time;
    }

    //endregion

    // region Format Date

    public static String formatDateForEntry(long startDate, long endDate) {
        boolean is24HFormat = Garnetix.is24HourFormat();
        String timeFormat;
        if (is24HFormat) {
            // In SimpleDateFormat, "kk" gives hours 1 to 24 and "KK" gives 0 to 11 with the am/pm
            // marker.
            timeFormat = "kk:mm";
        } else {
            timeFormat = "KK:mm a";
        }
        // Full weekday, two-digit day and full month in the app locale.
        DateFormat startFormat = new SimpleDateFormat("EEEE, dd MMMM, " + timeFormat, Garnetix.getLocale());

        Date date = new Date(startDate);
        String start = startFormat.format(date);

        // The literal " - " starts the pattern, so the end text carries the separator; the Date
        // object is reused only after the start has been formatted.
        DateFormat endFormat = new SimpleDateFormat(" - " + timeFormat, Garnetix.getLocale());
        date.setTime(endDate);
        String end = endFormat.format(date);
        return start + end;
    }

    public static String formatDateForEntry(long startDate, long endDate, int duration) {
        boolean is24HFormat = Garnetix.is24HourFormat();
        String timeFormat;
        if (is24HFormat) {
            timeFormat = "kk:mm";
        } else {
            timeFormat = "KK:mm a";
        }
        // Puts the day first and uses the abbreviated weekday.
        DateFormat startFormat = new SimpleDateFormat("dd MMMM, EEE, " + timeFormat, Garnetix.getLocale());

        Date date = new Date(startDate);
        String start = startFormat.format(date);

        DateFormat endFormat = new SimpleDateFormat(" - " + timeFormat, Garnetix.getLocale());
        date.setTime(endDate);
        String end = endFormat.format(date);
        // Duration is in minutes and uses the short form of getUiTime, so 90 gives "1", shortHour,
        // "30" and shortMin, wrapped by FormatUtils.
        final String parenthesesWrap = FormatUtils.parenthesesWrap(getUiTime(duration, false));
        return start + end + " " + parenthesesWrap;
    }

    public static String getWeekDayName(long millis) {
        // Full weekday name in the app locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Garnetix.getLocale());
        return sdf.format(new Date(millis));
    }

    // endregion

    // region Reset Date

    public static long resetTimeToMidnight(long millis) {
        // Returns local midnight of the day containing millis, in the calendar's time zone.
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long clearMonth(String date) {
        // Input is "date HH:mm"; the result is the first day of that month at midnight.
        calendar.setTimeInMillis(getMillisWithTime(date));
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    public static long createToday() {
        // Formatting now as year-month-day and parsing it back through getMillis already gives
        // local midnight; the sets below then touch fields that are already zero.
        String today = DateUtil.createDate(System.currentTimeMillis());
        calendar.setTimeInMillis(DateUtil.getMillis(today));
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR, 0);
        return calendar.getTimeInMillis();
    }

    public static String createUiDateFromString(String inputTime) {
        // Null and "0" return an empty string.
        if (inputTime == null || "0".equals(inputTime)) return "";
        // DateFormat.parse(String) reads from the start and need not consume the whole text, so
        // trailing seconds are accepted and ignored; a parse failure returns an empty string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Garnetix.getLocale());
        Date date;
        try {
            date = sdf.parse(inputTime);
        } catch (ParseException pe) {
            return "";
        }
        // Output is dd.MM.yyyy, then Constants.AT, then HH:mm.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy " + Constants.AT + "HH:mm", Garnetix.getLocale());
        return formatter.format(date);
    }

    public static String formatDate(String source, String dest, String dateInString) {
        // Parses to a threeten LocalDate, so source must yield a full date or
        // DateTimeParseException is thrown; time fields in dest throw because a LocalDate has no
        // time.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(source, Garnetix.getLocale());
        LocalDate newDate = LocalDate.parse(dateInString, formatter);

        DateTimeFormatter formatter1 = DateTimeFormatter.ofPattern(dest, Garnetix.getLocale());
        return formatter1.format(newDate);
    }

    //if input format yyyy-MM-dd HH:mm , then shortMonth format equal dd MMM yyyy
    public static String createUIDateFromUnixDateTime(String date, Boolean shortMonth, String defaultString){
        // A null default becomes an empty string, which is returned whenever isNullDate accepts
        // the date.
        String result = defaultString == null ? "" : defaultString;
        if (!isNullDate(date)){
            String[] spl = date.split(SPACE);
            // Only the part before the first space is used; shortMonth is unboxed here, so it must
            // be non-null.
            result = DateUtil.UI.year(spl[0], shortMonth);
        }
        return result;
    }

    public static String returnCurrentDateIfNull(String date) {
        // A null-like date is replaced by the current time in the createFullUnixDateTime form.
        if (isNullDate(date)) return DateUtil.createFullUnixDateTime(System.currentTimeMillis());
        else return date;
    }

    //end region

    public static final class UI {
        /**
         * Full weekday, two-digit day and full month in the app locale.
         */
        public static String detailedDay(long timestamp) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMMM", Garnetix.getLocale());
            return sdf.format(new Date(timestamp));
        }

        public static String fullDayMonth(String date) {
            // Uses monthNames (default locale, format form), while shortDayMonth uses the
            // capitalized short names in the app locale.
            long millis = DateUtil.getMillis(date);
            int day = DateUtil.getDayFromDate(millis);
            int month = DateUtil.getMonthFromDate(millis);
            return day + " " + DateUtil.monthNames.get(month - 1);
        }

        public static String shortDayMonth(String date) {
            long millis = DateUtil.getMillis(date);
            int day = DateUtil.getDayFromDate(millis);
            int month = DateUtil.getMonthFromDate(millis);
            return day + " " + DateUtil.months[month - 1];
        }

        public static String year(String date, boolean shortMonth) {
            // Goes through getMillis, so the date must be year-month-day.
            long millis = DateUtil.getMillis(date);
            int year = DateUtil.getYearFromDate(millis);
            int month = DateUtil.getMonthFromDate(millis);
            int day = DateUtil.getDayFromDate(millis);
            return year(year, month, day, shortMonth);
        }

        public static String year(int year, int month, int day, boolean shortMonth) {
            // Month is 1 to 12; shortMonth picks the short array, otherwise the full array.
            return day + " " + (shortMonth ? DateUtil.months[month - 1] : DateUtil.fullMonthNames[month - 1]) + " " + year;
        }
    }

    public static boolean isNullDate(String createdAt) {
        // Null, empty and the zero timestamp string all count as no date; "0" is not included here
        // and is checked by createUiDateFromString itself.
        return (createdAt == null || createdAt.equals("") || createdAt.equals("0000-00-00 00:00:00"));
    }
}
