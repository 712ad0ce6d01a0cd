/*
 * Draws one month as a grid: a year–month title, a row of weekday labels, then each day's number
 * (or 今日 for today) with a line beneath taken from the matching Stat. That line shows either an
 * amount or a session count, depending on showType. set(year, month) fixes the month, its first
 * weekday and the number of week rows, which onMeasure turns into height; setSchedule supplies the
 * Stat list and the mode. A touch is mapped back to a day using the same column geometry as
 * drawing, stored as the selection, redrawn with a highlight and reported to the
 * OnTimeClickListener.
 */
package com.garbelor.tourist.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garbelor.tourist.Candy;
import com.garbelor.tourist.R;
import com.garbelor.tourist.api.resp.Stat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ExplainCalendarView extends View {
    /**
     * mMonth is zero-based like Calendar.MONTH; both fields stay 0 until set() is called.
     */
    private int mYear, mMonth;
    private int mWidth;
    /**
     * Refreshed by each set() call and read only by isPreviousDay.
     */
    private final Calendar todayCalendar = Calendar.getInstance();

    // region Diffrent type paint
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);// 普通
    private final Paint paintBelow = new Paint(Paint.ANTI_ALIAS_FLAG);// 日期下方文字
    private final Paint paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);// 背景
    private final Rect textRect = new Rect();
    private final RectF calcRect = new RectF();
    // endregion

    private final String[] monthDayLabels = new String[]{"日", "一", "二", "三", "四", "五", "六"};
    private final int DAY_OF_WEEK_COUNT = 7;
    private final int DEFAULT_NUM_ROWS = 6;// 一个月中天数分布在几周内

    private int numRows = DEFAULT_NUM_ROWS;// 当前月份实际现实的周数
    private List<Stat> statList = new ArrayList<>();

    private int showType = 1;// 2:显示每日金额  其他:显示每日场次  3:另外将已过去的日期置灰

    /**
     * 1-based day of the shown month, or -1 for none. set() does not clear it, so after switching
     * months the same day number stays highlighted.
     */
    private int dayClick = -1;// 被点击的日期
    /**
     * Uses Calendar's DAY_OF_WEEK numbering, where 1 is Sunday; set() replaces it with the
     * calendar's first day of week.
     */
    private int weekStart = 1;// 星期日为开始
    /**
     * Until set() is called, a placeholder of 7 days is drawn.
     */
    private int numTotalCount = DAY_OF_WEEK_COUNT;// 总共天数
    private int dayOfWeekStart = 0;// 月份的第一天是星期几

    private int normalTextColor;
    private int normalBelowTextColor;
    private int disableDayTextColor;
    private int titleTextSize;// 头部年月
    private int subtitleTextSize;// 头部周标题
    private int dailyNumTextSize;// 日期数字
    private int dailyBelowTextSize;// 日期之下的标题
    private int headerHeight;// 头部高度
    private int rowHeight;// 每一行详细条目高度
    private int itemInternalSpacing;// 条目内部间隔
    private int padding;

    public ExplainCalendarView(Context context) {
        this(context, null);
    }

    public ExplainCalendarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        normalTextColor = ContextCompat.getColor(context, R.color.normal);
        normalBelowTextColor = 0xffffa100;
        disableDayTextColor = 0xffdcdcdc;
        titleTextSize = Candy.INSTANCE.convertSpToPx(17);
        subtitleTextSize = Candy.INSTANCE.convertSpToPx(15);
        dailyNumTextSize = Candy.INSTANCE.convertSpToPx(15);
        dailyBelowTextSize = Candy.INSTANCE.convertSpToPx(12);
        headerHeight = Candy.INSTANCE.convertDpToPx(74);
        rowHeight = Candy.INSTANCE.convertDpToPx(50);
        // 14% of the row height: for a 50dp row that is 7dp.
        itemInternalSpacing = (int) (rowHeight * 0.14f);
        padding = Candy.INSTANCE.convertDpToPx(12);
    }

    private void drawSubtitle(Canvas canvas) {
        paint.setColor(normalTextColor);
        paint.setTextSize(titleTextSize);
        /// 每日星期标题
        int subtitleY = headerHeight - subtitleTextSize / 2;
        // parts is half a column width, so column i is centred at padding + (2i + 1) × parts. With
        // width 1080 and padding 36, parts is 1008 / 14 = 72 and column 0 is centred at x = 108.
        int parts = (mWidth - padding * 2) / (DAY_OF_WEEK_COUNT * 2);
        for (int i = 0; i < DAY_OF_WEEK_COUNT; i++) {
            int subtitleX = (int) ((2 * i + 1) * parts + padding - calcTextTotalWidth(monthDayLabels[i], paint) / 2);
            canvas.drawText(monthDayLabels[i], subtitleX, subtitleY, paint);
        }
    }

    private void drawTitle(Canvas canvas) {
        paint.setColor(normalBelowTextColor);
        paint.setTextSize(titleTextSize);
        /// 头部年月标题
        String title = String.valueOf(mYear) + "年" + zeroFill(mMonth + 1) + "月";
        // The title is centred using its measured width, and its baseline sits at half the header
        // height.
        int startX = (int) ((mWidth - calcTextTotalWidth(title, paint)) / 2);
        int startY = headerHeight / 2;
        canvas.drawText(title, startX, startY, paint);
    }

    protected void drawDailyNumbers(Canvas canvas) {// 画每一格日期以及副标题
        paint.setTextSize(dailyNumTextSize);
        paintBelow.setTextSize(dailyBelowTextSize);

        // Baseline for the first row's day numbers: roughly centred in the first row below the
        // header, then lifted by 6sp to leave room for the line beneath.
        int startY = (rowHeight + dailyNumTextSize) / 2 + headerHeight - Candy.INSTANCE.convertSpToPx(6);// 日期绘制的起始高度
        // Despite their names, xStart and xEnd hold the top and bottom of the current row; they
        // are used only for the selection background.
        int xStart = headerHeight;
        int xEnd = xStart + rowHeight;
        int subStartY = startY + dailyNumTextSize + Candy.INSTANCE.convertSpToPx(1);// 日期之下的标题绘制的起始高度
        int parts = (mWidth - padding * 2) / (DAY_OF_WEEK_COUNT * 2);
        // Day 1 starts in the column of the month's first weekday, and the days fill left to
        // right.
        int columnIndex = firstDayOffset();
        Calendar today = Calendar.getInstance();
        int todayYear = today.get(Calendar.YEAR);
        int todayMonth = today.get(Calendar.MONTH);
        int todayDay = today.get(Calendar.DATE);
        for (int i = 1; i <= numTotalCount; i++) {
            String drawingTextBelow = "";// 底部副标题
            // For each day the first Stat whose day matches wins; days with no Stat get an empty
            // line beneath.
            for (int j = 0; j < statList.size(); j++) {
                if (i == statList.get(j).getDay()) {
                    if (showType == 2) {// 显示金额
                        drawingTextBelow = statList.get(j).getMoney() + "元";
                    } else {// 显示场次
                        drawingTextBelow = "共" + statList.get(j).getSpeechCount().toString() + "场";
                    }
                    break;
                }
            }
            // 今日 replaces the number only when the shown month is the current month.
            String drawingTextDay = (todayYear == mYear && todayMonth == mMonth && i == todayDay) ? "今日" : String.valueOf(i);// 主标题，日期
            int x = (int) ((2 * columnIndex + 1) * parts + padding - calcTextTotalWidth(drawingTextDay, paint) / 2);// 日期X
            int subx = (int) ((2 * columnIndex + 1) * parts + padding - calcTextTotalWidth(drawingTextBelow, paintBelow) / 2);// 日期下面标题X
            paint.setColor(normalTextColor);
            paintBelow.setColor(normalBelowTextColor);
            if (dayClick == i) {// 点击的日期，在下方画选中背景
                int zeroStart = padding + (mWidth - padding * 2) / 7 * columnIndex;
                calcRect.set(zeroStart, xStart, zeroStart + (mWidth - 2 * padding) / 7, xEnd);
                paintBg.setColor(0xffffa100);
                canvas.drawRoundRect(calcRect, 10f, 10f, paintBg);
                paint.setColor(0xffffffff);
                paintBelow.setColor(0xffffffff);
            }
            // today is set to midnight, with its milliseconds kept, and each day is set to 01:00.
            // As a result, today itself is never greyed and only earlier days are.
            if (showType == 3) {// 已过去的日期置灰
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                Calendar clickDate = Calendar.getInstance();
                clickDate.set(Calendar.YEAR, mYear);
                clickDate.set(Calendar.MONTH, mMonth);
                clickDate.set(Calendar.DATE, i);
                clickDate.set(Calendar.HOUR_OF_DAY, 1);
                clickDate.set(Calendar.MINUTE, 0);
                clickDate.set(Calendar.SECOND, 0);
                if (today.getTimeInMillis() > clickDate.getTimeInMillis()) {
                    paint.setColor(0xffaaaaaa);
                    paintBelow.setColor(0xffaaaaaa);
                }
            }
            canvas.drawText(drawingTextDay, x, startY, paint);// 日期
            canvas.drawText(drawingTextBelow, subx, subStartY, paintBelow);// 日期下面副标题
            // After the seventh column the grid wraps to the next row, moving every y value down
            // by rowHeight.
            columnIndex++;
            if (columnIndex == 7) {
                columnIndex = 0;
                startY += rowHeight;
                xStart += rowHeight;
                xEnd += rowHeight;
                subStartY += rowHeight;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTitle(canvas);
        drawSubtitle(canvas);
        drawDailyNumbers(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the spec as given. The height is always header plus rows, ignoring
        // the height spec: 5 rows at 50dp plus 74dp gives 324dp.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), rowHeight * numRows + headerHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Only the width is kept; the drawing height comes from numRows.
        mWidth = w;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        // Returning true for every event, ACTION_DOWN included, keeps the gesture in this view so
        // that ACTION_UP arrives; only ACTION_UP selects a day.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int day = getDayFromLocation(event.getX(), event.getY());
            // Without a listener, taps change nothing, not even the selection.
            if (cb != null && day > 0) {
                // In mode 3 an earlier day is not selected, yet the listener is still called for
                // it below.
                if (showType == 3) {// 只有今天及以后的日期可以选中
                    Calendar today = Calendar.getInstance();
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0);
                    Calendar clickDate = Calendar.getInstance();
                    clickDate.set(Calendar.YEAR, mYear);
                    clickDate.set(Calendar.MONTH, mMonth);
                    clickDate.set(Calendar.DATE, day);
                    clickDate.set(Calendar.HOUR_OF_DAY, 1);
                    clickDate.set(Calendar.MINUTE, 0);
                    clickDate.set(Calendar.SECOND, 0);
                    // Uses the same midnight-versus-01:00 comparison as drawing, so today stays
                    // selectable.
                    if (today.getTimeInMillis() <= clickDate.getTimeInMillis()) {
                        dayClick = day;
                        postInvalidate();
                    }
                } else {
                    dayClick = day;
                    postInvalidate();
                }
                cb.onTimeClick(this, mYear, mMonth, day);
            }
        }
        return true;
    }

    @SuppressLint("WrongConstant")
    public void set(int year, int month) {
        todayCalendar.setTimeInMillis(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        mYear = year;
        mMonth = month;
        calendar.set(year, month, 1);
        // DAY_OF_WEEK of the first of the month; firstDayOffset combines it with weekStart to
        // place day 1.
        dayOfWeekStart = calendar.get(Calendar.DAY_OF_WEEK);
        weekStart = calendar.getFirstDayOfWeek();
        numTotalCount = getMaxDaysInMonth(mMonth, mYear);
        numRows = calculateNumRows();
        // The row count can change between months, so a layout pass is requested for onMeasure to
        // pick up the new height.
        requestLayout();
    }

    public void setSchedule(List<Stat> stats, int type) {
        // The stats are copied into the view's own list, so later changes to the caller's list do
        // not affect drawing until the next call.
        statList.clear();
        statList.addAll(stats);
        showType = type;
        postInvalidate();
    }

    private String zeroFill(int n) {
        return n < 10 ? "0" + n : "" + n;
    }

    private int calculateNumRows() {
        int offset = firstDayOffset();
        int dividend = (numTotalCount + offset) / 7;
        int remainder = (numTotalCount + offset) % 7;
        // Ceiling of (days + offset) / 7. For example, 31 days at offset 5 fill 36 cells, which is
        // 5 full rows plus 1 more, giving 6 rows. February with 28 days at offset 0 gives 4 rows.
        return dividend + (remainder > 0 ? 1 : 0);
    }

    /**
     * 首个日期在第一行中的列位置
     * @return  [0,6]
     */
    private int firstDayOffset() {
        // Adding 7 when the month starts before weekStart keeps the result in 0–6. With Monday (2)
        // as first day and the month starting on Sunday (1), the offset is 8 - 2 = 6, the last
        // column.
        int offset = (dayOfWeekStart < weekStart ? (dayOfWeekStart + 7) : dayOfWeekStart)
                - weekStart;
        return offset;
    }

    /**
     * 计算文本总长度
     * @param text  绘制文本
     * @param paint 绘制paint
     * @return      textRect#width
     */
    private float calcTextTotalWidth(String text, Paint paint) {
        // getTextBounds measures the drawn glyph bounds, so an empty string measures 0 wide.
        paint.getTextBounds(text, 0, text.length(), textRect);
        return textRect.width();
    }

    /**
     * 获取指定年月的日期总数
     * @param month [0, 11]
     * @param year
     * @return      大于26
     */
    private int getMaxDaysInMonth(int month, int year) {
        switch (month) {
            case Calendar.JANUARY:
            case Calendar.MARCH:
            case Calendar.MAY:
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.OCTOBER:
            case Calendar.DECEMBER:
                return 31;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                return 30;
            case Calendar.FEBRUARY:
                // Gregorian leap rule: 2024 and 2000 give 29, while 1900 gives 28. Months outside
                // 0–11 throw.
                return (year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0) ? 29
                        : 28;
            default:
                throw new IllegalArgumentException("Invalid Month");
        }
    }

    /**
     * True when the given day of the shown month falls before the date held in todayCalendar,
     * which is only as current as the last set() call.
     */
    private boolean isPreviousDay(int dayInCurrentMonth) {
        int todayYear = todayCalendar.get(Calendar.YEAR);
        int todayMonth = todayCalendar.get(Calendar.MONTH);
        int todayDay = todayCalendar.get(Calendar.DATE);
        return mYear < todayYear ||
                (mYear == todayYear && mMonth < todayMonth) ||
                (mYear == todayYear && mMonth == todayMonth && dayInCurrentMonth < todayDay);
    }

    /**
     * 计算可绘制字符处理后文本
     * @param text      原始字符串
     * @param maxLength 可绘制长度
     * @return
     */
    private String calcDrawText(String text, int maxLength) {
        String result;
        // With maxLength 1, "abc" becomes "a..". Any maxLength above 1 caps the text at six
        // characters plus "..", and zero or less yields an empty string.
        if (maxLength == 1) {// 若只能绘制一个位置，则只保留一个字
            if (text.length() <= 1) {
                result = text;
            } else {
                result = text.substring(0, 1) + "..";
            }
        } else if (maxLength > 1) {
            int commonMax = 6;
            if (text.length() <= commonMax) {
                result = text;
            } else {
                result = text.substring(0, commonMax) + "..";
            }
        } else {
            result = "";
        }
        return result;
    }

    public void setListener(OnTimeClickListener listener) {
        cb = listener;
    }

    public int getDayFromLocation(float x, float y) {// 转换实际点击到实际天数
        // Taps in the side padding map to no day.
        if (x < padding || x > mWidth - padding) {
            return -1;
        }
        int row = (int) (y - headerHeight) / rowHeight;
        // x is scaled to a column 0–6 and then shifted by the first-day offset, so blank cells
        // before day 1 give values below 1. Example: width 1080, padding 36 and x 500 give column
        // 3; with offset 5 and y in the second row, the result is -1 + 7 = day 6.
        int column = (int) (((x - padding) * 7) / (mWidth - padding - padding)) - firstDayOffset() + 1;
        int day = column + row * DAY_OF_WEEK_COUNT;
        // Results outside the month, including the blank cells before day 1 and after the last
        // day, return -1.
        if (mMonth > 11 || mMonth < 0 || getMaxDaysInMonth(mMonth, mYear) < day || day < 1) {
            return -1;
        }
        return day;
    }

    /**
     * Null until setListener is called.
     */
    private OnTimeClickListener cb;
    public interface OnTimeClickListener {
        void onTimeClick(@NonNull View view, int year, int month, int day);
    }
}
