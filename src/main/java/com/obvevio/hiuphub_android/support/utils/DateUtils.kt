package com.obvevio.hiuphub_android.support.utils

import android.content.Context
import android.net.Uri
import com.obvevio.hiuphub_android.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Each helper builds its own SimpleDateFormat per call with Locale.ENGLISH, so month and day names
 * stay English whatever the device locale.
 */
object DateUtils {

    @get:JvmName("encodedDateValue") val encodedDate get() = getEncodedDate()

    const val TAG = "DateUtils"

    /* It converts date to 08, Mar format */
    const val dayMonthFormat: String = "dd, MMM"

    /* It converts date to Tuesday, 01 Aug, 2017 format */
    const val weekdayDateFormat: String = "EEEE, dd MMM, yyyy"

    /* It converts date to Mar 08, 2019 format */
    const val monthDayYearFormat: String = "MMM dd, yyyy"

    /**
     * HH is the 0–23 hour field, the one the server's dates and the helpers below use.
     */
    const val serverDateFormat = "yyyy-MM-dd HH:mm:ss"


    /**
     * convert String in the given format to Date.
     *
     * @param dateString Date in String
     * @return Date
     */

    fun convertStringToDate(dateString: String): Date {
        val dateFormat = SimpleDateFormat(serverDateFormat, Locale.ENGLISH)
        // Throws ParseException on unparseable input, since nothing here catches it.
        return dateFormat.parse(dateString)
    }


    /**
     * convert Date to String.
     *
     * @param date
     * @return Date in String
     */

    fun convertDateToString(date: Date): String {
        return SimpleDateFormat(serverDateFormat, Locale.ENGLISH).format(date)
    }


    /**
     * convert String in the given format to milliseconds.
     *
     * @param dateString
     * @return milliseconds in Long. If given string is invalid receiver gets 0
     */

    fun convertStringDateToMillisecond(dateString: String): Long {
        val sdf = SimpleDateFormat(serverDateFormat, Locale.ENGLISH)
        // Stays 0 when parsing fails, so a bad string and the epoch give the same result.
        var milliSeconds: Long = 0
        try {
            val date = sdf.parse(dateString)
            if (date != null) {
                milliSeconds = date.time
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return milliSeconds
    }


    /**
     * convert Date to millisecond.
     *
     * @param mDate
     * @return millisecond
     */

    fun convertDateToMillisecond(mDate: Date): Long {
        val sdf = SimpleDateFormat(serverDateFormat, Locale.ENGLISH)
        var milliSeconds: Long = 0
        try {
            milliSeconds = mDate.time
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return milliSeconds
    }


    /**
     * convert milliseconds to Date.
     *
     * @param milliseconds
     * @return date. (called convertStringToDate inside it)
     */

    fun convertMillisecondToDate(milliseconds: Long): Date {
        // The pattern has no millisecond field, so the sub-second part is lost in this round trip.
        val dateString = SimpleDateFormat(
            serverDateFormat,
            Locale.ENGLISH
        ).format(milliseconds)
        return convertStringToDate(dateString)
    }


    /**
     * get date.
     *
     * @return Returns current time in UTC as yyyy-MM-dd HH:mm:ss.
     */

    fun getDate(): String {
        val cal = Calendar.getInstance()
        val currentTime = cal.time
        val Df = SimpleDateFormat(serverDateFormat, Locale.ENGLISH)
        // Formats in UTC whatever the device zone; the other helpers use the default zone.
        Df.timeZone = TimeZone.getTimeZone("UTC")
        return Df.format(currentTime.time)
    }


    /* Returns a fixed date string, URI encoded. */
    fun getEncodedDate(): String {
        val Df = SimpleDateFormat(serverDateFormat, Locale.ENGLISH)
        Df.timeZone = TimeZone.getTimeZone("UTC")
        // The result is the same on every call and never depends on the current time.
        val Date = "1970-01-01 02:31:20"
        return Uri.encode(Date, "UTF-8")
    }


    /**
     * get elapsed time.
     *
     * @param millisecond
     * @return how much time before given time was, compared to now. e.g if given time was 10000 but
     * current time is 12000 it will return 2 seconds ago
     */

    fun getElapsedTime(millisecond: Long): String? {
        val currentTimeInMilliseconds = System.currentTimeMillis()
        var string: String? = null

        // Times that are now or in the future return null.
        if (currentTimeInMilliseconds > millisecond) {
            // Integer division truncates, e.g. 125 s gives minutes 2 and hours 0.
            val secondsAgo = (currentTimeInMilliseconds - millisecond) / 1000
            val minutes = secondsAgo / 60
            val hours = minutes / 60
            val days = hours / 24
            val weeks = days / 7
            val months = days / 31
            val years = days / 365
            // Thresholds apply in order; from 360 days on, the date is shown as monthDayYearFormat,
            // e.g. Mar 08, 2019.
            string = if (secondsAgo < 0)
                "not yet"
            else if (secondsAgo < 60)
                if (secondsAgo == 1L)
                    "1 second ago"
                else
                    secondsAgo.toString() + " seconds ago"
            else if (secondsAgo < 120)
                "1 minute ago"
            else if (secondsAgo < 45 * 60)
                minutes.toString() + " minutes ago"
            else if (secondsAgo < 90 * 60)
                "1 hour ago"
            else if (secondsAgo < 24 * 60 * 60)
                hours.toString() + " hours ago"
            else if (secondsAgo < 48 * 60 * 60)
                "yesterday"
            else if (secondsAgo < 30 * 24 * 60 * 60)
                // Between 2 and 30 days it counts days up to 6, then weeks, e.g. 10 days gives "1
                // week ago" and 20 days "2 weeks ago".
                if (days <= 6) days.toString() + " days ago" else if (weeks <= 1) weeks.toString() + " week ago" else weeks.toString() + " weeks ago"
            else if (secondsAgo < 12 * 30 * 24 * 60 * 60)
                // months counts 31-day blocks, e.g. 62 days gives "2 months ago".
                if (months <= 1)
                    "1 month ago"
                else
                    (if (2 > months || 12 < months) months / 12 else months).toString() + " " + (if (2 > months || 12 < months) "year" else "months") + " ago"
            else
                formatDate(convertMillisecondToDate(millisecond), monthDayYearFormat)
        }

        return string
    }


    /**
     * get Time spent.
     *
     * @param secondsArgs
     * @param context
     * @return time spent as hours, mins and seconds text
     */

    fun getTimeSpent(secondsArgs: Int, context: Context): String {
        // E.g. 3725 gives "1 hours 2 mins 5 seconds " with a trailing space; hours and minutes are
        // left out when zero, seconds never are.
        val seconds = secondsArgs % 60
        val min = secondsArgs % 3600 / 60
        val hour = secondsArgs / 3600
        var timeString = ""

        if (hour > 0) {
            timeString += hour.toString() + " " + context.getString(R.string.hours) + " "
        }
        if (min > 0) {
            timeString += min.toString() + " " + context.getString(R.string.mins) + " "
        }

        timeString += seconds.toString() + " " + context.getString(R.string.seconds) + " "

        return timeString
    }


    /**
     * millisecond to time.
     *
     * @param milliseconds
     * @return time in string
     */

    fun milliSecondsToTimer(milliseconds: Long): String {
        var finalTimerString: String
        val secondsString: String

        // Convert total duration into time
        val hours = milliseconds / (1000 * 60 * 60)
        // E.g. 3,725,000 ms gives "1:2:05"; minutes are not zero-padded and hours appear only when
        // nonzero.
        val minutes = milliseconds % (1000 * 60 * 60) / (1000 * 60)
        val seconds = milliseconds % (1000 * 60 * 60) % (1000 * 60) / 1000

        finalTimerString = if (hours > 0) {
            "$hours:"
        } else ""


        if (seconds < 10) {
            secondsString = "0$seconds"
        } else {
            secondsString = "" + seconds
        }

        // return timer string
        finalTimerString += "$minutes:$secondsString"

        return finalTimerString
    }


    fun formatDate(date: Date?, format: String): String {
        var dateString: String = ""
        if (date != null) {

            // A null date yields an empty string; otherwise the date goes through
            // convertDateToString and is parsed back before formatting.
            val eventDate = SimpleDateFormat(serverDateFormat, Locale.ENGLISH)
                .parse(DateUtils.convertDateToString(date))
            dateString = if (eventDate != null) {
                SimpleDateFormat(format, Locale.ENGLISH).format(eventDate)
            } else ""
        }
        return dateString
    }

}
