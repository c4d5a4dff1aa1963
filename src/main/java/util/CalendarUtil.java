/*
 * Converts between calendar numbers, Date objects, epoch values and three text layouts:
 * yyyy-MM-dd, yyyy-MM-dd HH:mm and yyyy-MM-dd HH:mm:ss. getDaysOfMonth and getWeekdayOfMonth store
 * their results in the two int fields, while the static methods keep no state and build a fresh
 * SimpleDateFormat on each call. The parse helpers print the stack trace and return null on bad
 * text, and the day-level methods build on getDateFromDayLevelString.
 */
package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarUtil
{
    private static final String LOG_TAG = CalendarUtil.class.getName();
    private int mDaysCountOfMonth = 0;
    private int dayOfWeek = 0;

    /**
     * A century year counts only when divisible by 400, and any other year when divisible by 4, so
     * 200 gives false while 400 and 204 give true.
     */
    public boolean isLeapYear(int year)
    {
        return year % 100 == 0 && year % 400 == 0 ||
                year % 100 != 0 && year % 4 == 0;
    }

    /**
     * Returns 31, 30, 28 or 29, and isLeapyear matters only for month 2. A month outside 1..12
     * returns whatever the field held from the previous call, which is 0 on a fresh instance.
     */
    public int getDaysOfMonth(boolean isLeapyear, int month)
    {
        switch (month)
        {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                mDaysCountOfMonth = 31;
                break;
            case 2:
                if (isLeapyear)
                {
                    mDaysCountOfMonth = 29;
                }
                else
                {
                    mDaysCountOfMonth = 28;
                }
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                mDaysCountOfMonth = 30;
                break;
            default:
                break;
        }
        return mDaysCountOfMonth;
    }

    /**
     * month is 1-based and is shifted to Calendar's 0-based month. DAY_OF_WEEK runs from 1
     * (Sunday) to 7, so the result is 0 for Sunday up to 6 for Saturday.
     */
    public int getWeekdayOfMonth(int year, int month)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, 1);
        dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        return dayOfWeek;
    }

    //year, month, day -> yyyy-MM-dd Date Type
    public static Date getDateFromYearMonthDay(int year, int month, int day)
    {
        // The fields are joined without padding, which yyyy-MM-dd still parses. The lenient
        // default parser rolls overflow forward, so month 13 becomes January of year + 1.
        String t_str = year + "-" + month + "-" + day;
        SimpleDateFormat t_dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date t_date = null;
        try
        {
            t_date = t_dateFormat.parse(t_str);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }
        return t_date;
    }

    //初始化和结束时间精确到day
    public static Date getDateFromDayLevelString(String formatStr)
    {
        SimpleDateFormat t_format = new SimpleDateFormat("yyyy-MM-dd");
        Date t_date = null;
        try
        {
            // parse(String) stops at the end of the pattern, so text after the day, such as a
            // time, is ignored. Unparseable text leaves null.
            t_date = t_format.parse(formatStr);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }
        return t_date;
    }

    //初始化和结束时间精确到hour
    public static Date getDateFromHourLevelString(String formatStr)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");//精确到分钟
        Date t_date = null;
        try
        {
            t_date = dateFormat.parse(formatStr);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }
        return t_date;
    }

    //get formatted day from src day arr 精确到day
    public static String getFormatDayStrArrFromSrcDayStrArr(String timeStr)
    {
        Calendar calendar = new GregorianCalendar();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Round-trips the text through a Date to zero-pad it, so a day written as y-3-5 comes back
        // as y-03-05.
        calendar.setTime(getDateFromDayLevelString(timeStr));
        return dateFormat.format(calendar.getTime());
    }

    //获得两个日期之间的每一个日期 精确到day
    public static ArrayList<String> getDayLevelStringArrayFromDate(String startTime, String endTime)
    {
        ArrayList<String> dateArrList = new ArrayList<>();
        Calendar calendar = new GregorianCalendar();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Both ends are included, and startTime is kept as given. A start on the 30th of a 31-day
        // month with an end on the next month's 1st gives three entries. The loop stops only when
        // a produced string equals endTime exactly, so endTime must be zero-padded yyyy-MM-dd and
        // not earlier than startTime.
        String curTimeStr = startTime;
        dateArrList.add(startTime);
        while (!curTimeStr.equals(endTime))
        {
            calendar.setTime(CalendarUtil.getDateFromDayLevelString(curTimeStr));
            calendar.add(Calendar.DATE, 1);
            String t_string = dateFormat.format(calendar.getTime());
            dateArrList.add(t_string);
            curTimeStr = t_string;
        }
        return dateArrList;
    }

    public static Date getCurrentDate()
    {
        return new Date();
    }

    public static String getCurrentTimeStr()
    {
        Date currentDate = new Date();//得到当前系统时间
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");//精确到分钟
        String curDateStr = dateFormat.format(currentDate);//将当前时间格式化为需要的类型
        return curDateStr;
    }

    //get string array from 08:00 to 21:30, every 30 minutes
    public static ArrayList<String> getTimeStringArray()
    {
        // Yields 28 entries, two per hour for hours 8 through 21: 08:00, 08:30, and so on up to
        // 21:30.
        ArrayList<String> timeArrList = new ArrayList<>();
        for (int hour = 8; hour < 22; hour++)
        {
            String str_hour;
            if (hour < 10)
            {
                str_hour = "0" + hour;
            }
            else
            {
                str_hour = "" + hour;
            }
            for (int minute = 0; minute < 60; minute += 30)
            {
                String str_minute;
                if (minute == 0)
                {
                    str_minute = "00";
                }
                else
                {
                    str_minute = "" + minute;
                }
                timeArrList.add(str_hour + ":" + str_minute);
            }
        }
        return timeArrList;
    }

    /**
     * reg_time must be a bare year number, or parseInt throws NumberFormatException. Age is the
     * current year minus the registration year minus one, floored at 0, so three years back gives
     * "2".
     */
    public static String getCarAgeString(String reg_time)
    {
        Calendar calendar = Calendar.getInstance();
        int cur_year = calendar.get(Calendar.YEAR);
        //get car reg_year
        int reg_year = Integer.parseInt(reg_time);
        //get car age
        int car_age = cur_year - reg_year - 1;
        if (car_age < 0)
        {
            car_age = 0;
        }
        return car_age + "";
    }

    public static String getTimeStrFromTimestamp(long timestamp)
    {
        // timestamp is in seconds, hence the multiplication by 1000 to reach Date's milliseconds.
        Date date = new Date(timestamp * 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time_str = "";
        try
        {
            time_str = dateFormat.format(date);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return time_str;
    }

    /**
     * Both arguments are in seconds, and leftover seconds are dropped. For a diff of 90061 the
     * result is 1 day, then 25 - 24 = 1 hour, then 1501 - 1440 - 60 = 1 minute.
     */
    public static String getDiffTimeString(long time_1, long time_2)
    {
        long diff = time_2 - time_1;
        int day_count = (int) (diff / (3600 * 24));
        int hour_count = (int) ((diff / 3600) - day_count * 24);
        int minute = (int) ((diff / 60) - day_count * 24 * 60 - hour_count * 60);

        return day_count + "天" + hour_count + "小时" + minute + "分";
    }

    //用时间字符串-->timestamp(格式必须是：2016-04-16 17:04:47）
    public static long getTimeStamp(String data_str)
    {
        // Returns milliseconds. On a parse failure the calendar keeps the moment getInstance
        // captured, so the current time is returned.
        Calendar calendar = Calendar.getInstance();
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            calendar.setTime(format.parse(data_str));
        } catch (ParseException e)
        {
            e.printStackTrace();
            CustomLog.error(LOG_TAG, "getTimeStamp() data_str error");
        }
        return calendar.getTimeInMillis();
    }

}
