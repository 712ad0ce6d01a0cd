/*
 * Computes the current week's bounds in epoch seconds, from Monday 00:00 to Sunday 23:59:59 in the
 * default time zone. It also formats countdown seconds as HH:MM:SS, or as days and hours past one
 * day for order timers.
 */
package com.garbelor.tourist.utils;

import com.garbelor.tourist.Candy;

import java.util.Calendar;

public class TimeUtils {


    /**
     * 获得本周开始时间，星期一0点
     * @return 秒
     */
    public static Long getWeekStartTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        Candy.INSTANCE.logd("dayOfWeek "+dayOfWeek);
        // Calendar numbers Sunday 1 and Monday 2, so this remaps Monday to 1 through Sunday to 7;
        // Wednesday, 4, becomes 3.
        if (dayOfWeek == 1)
            dayOfWeek = 7;
        else
            dayOfWeek--;

        Candy.INSTANCE.logd("dayOfWeek fix "+dayOfWeek);
        long currentDayStartTime = cal.getTimeInMillis()/1000;
        // Steps back (dayOfWeek - 1) days of 86400 s from today's midnight; for Wednesday that is
        // 2 × 86400 = 172800 s.
        long currentWeekStartTime = currentDayStartTime-60*60*24*(dayOfWeek-1);
        Candy.INSTANCE.logd("TimeUtils getWeekStartTime "+currentWeekStartTime);

        return currentWeekStartTime;
    }

    /**
     * 获得本周结束时间
     * @return 秒
     */
    public static Long getWeekEndTime() {
        // Adds 604799 s, one week less a second, so the end falls on Sunday 23:59:59 of the same
        // week.
        long endTime = TimeUtils.getWeekStartTime() + (60*60*24*7 - 1);
        Candy.INSTANCE.logd("TimeUtils getWeekEndTime "+endTime);
        return endTime;
    }

    /**
     * 倒计时
     * @param seconds 秒数
     * @return 时:分:秒，超出范围时为空串
     */
    public static String countdownDisplay(long seconds) {
        String time = "";
        // Only 0 to 86400 inclusive is formatted, and 86400 gives 24:00:00; any other value
        // returns the empty string.
        if(seconds>=0 && seconds<=(60*60*24)) {
            int hour=0, min=0, sec=0;

            // For example, 3725 gives hour 1, min 2, sec 5, shown as 01:02:05.
            if(seconds >= (60*60)) {
                hour = (int)(seconds/(60*60));
                min = (int)((seconds-(hour*60*60))/60);
                sec = (int)((seconds-(hour*60*60)-(min*60)));
            } else if(seconds >= 60) {
                min = (int)(seconds/60);
                sec = (int)((seconds-(min*60)));
            } else {
                sec = (int)(seconds);
            }

            time = zeroFill(hour) + ":" + zeroFill(min) + ":" + zeroFill(sec);
        }
        return time;
    }

    private static String zeroFill(int num) {
        // Pads only values below 10, giving two digits here since hours never exceed 24.
        if(num<10) {
            return "0"+num;
        } else {
            return String.valueOf(num);
        }
    }

    /**
     * 专用于订单计时
     * 不超过一天：小时-分钟-秒
     * 超过一天：X天 X 小时
     * @param seconds 秒数
     * @return 倒计时文本，负数时为空串
     */
    public static String countdownDisplay2(long seconds) {
        String time = "";

        if(seconds<0) {
            return time;
        }

        // Exactly 86400 goes to countdownDisplay as 24:00:00. Above it, minutes and seconds are
        // dropped, so 90061 s gives 1天1小时.
        if(seconds>(60*60*24)) {
            int day = (int)(seconds/(60*60*24));
            int leftSecond = (int)(seconds%(60*60*24));
            int hour = leftSecond/(60*60);
            time = day+"天"+hour+"小时";
        } else {
            time = countdownDisplay(seconds);
        }

        return time;
    }
}
