/*
 * Draws one month as a calendar grid: a centred year-month title, a row of weekday labels, day
 * numbers coloured by availability and, for two action types, coloured bars over the days each
 * group spans. A caller must call set with the action, year, month, a free-time weekday string and
 * the group list; set works out the first-day offset, row count and disabled days, then requests
 * layout so onMeasure uses the new row count. onDraw then runs title, weekday labels, day numbers
 * and group bars in that order, all sharing one Paint and reusable Rect/RectF objects. On touch
 * release, getDayFromLocation maps the point to a day. The listener is told about a group or a
 * free day, and accepted free days are kept as up to two picks shown as dots.
 */
package com.garbelor.tourist.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garbelor.tourist.Candy;
import com.garbelor.tourist.R;
import com.garbelor.tourist.api.resp.GroupInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class SimpleMonthView extends View {

    /**
     * Reused by isOccupyFreeTimeDay on every call to look up a day's weekday, so no Calendar is
     * allocated per drawn day.
     */
    private final Calendar freeTimeCalendar = Calendar.getInstance();

    /**
     * Refreshed only inside set, so isPreviousDay judges past days against the moment of the last
     * set call rather than the moment of drawing.
     */
    private final Calendar todayCalendar = Calendar.getInstance();

    /**
     * Fixed Sunday-first order; drawSubtitle draws index i in column i.
     */
    private final String[] monthDayLabels = {"日", "一", "二", "三", "四", "五", "六"}; // 周日到周六

    private final int DAY_OF_WEEK_COUNT = 7; // 一共七天

    /**
     * Six rows fit any month: at most 31 days plus a 6-cell offset is 37 cells, within 42.
     */
    private final int DEFAULT_NUM_ROWS = 6;

    private int mYear; // 年
    /**
     * Zero-based like Calendar.MONTH (January is 0); the title adds 1 for display.
     */
    private int mMonth; // 月
    /**
     * Set only in onSizeChanged, so it is 0 until the first layout and all column widths derived
     * from it are 0 then.
     */
    private int mWidth; // 宽度

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Rect textRect = new Rect();

    /**
     * Shared by every rounded bar and squared end drawn in drawGroupInfo; each draw call sets it
     * again first.
     */
    private final RectF calcRect = new RectF();

    private int numRows = DEFAULT_NUM_ROWS;

    /**
     * -1 means no pick; onTouchEvent fills the first slot, then the second, and set does not reset
     * them.
     */
    private int mFirstClickDay = -1;
    private int mSecondClickDay = -1;

    /**
     * Calendar's first day of the week (1 is Sunday); firstDayOffset measures the 1st's column
     * from it.
     */
    private int weekStart = 1;

    /**
     * Day count of the shown month, used by the drawing loop and the row count.
     */
    private int numTotalCount = DAY_OF_WEEK_COUNT;

    /**
     * Compared with GroupInfo action constants: it decides whether group bars are drawn and
     * whether disabled days include bookable ones.
     */
    private String action; // 时间类型

    /**
     * Calendar.DAY_OF_WEEK of the month's 1st, from 1 (Sunday) to 7 (Saturday).
     */
    private int dayOfWeekStart = 0;

    /**
     * Weekday digits with 1 as Monday and 7 as Sunday; a day whose digit is absent counts as
     * occupied, and the default marks every weekday free.
     */
    private String freeTime = "1234567";

    /**
     * Kept in the comparator order applied in set; the touch handler takes the first group that
     * contains the tapped day.
     */
    private final List<GroupInfo> groupInfoList = new ArrayList<>(); // 用来显示 group

    /**
     * Day-of-month numbers; drawDailyNumbers only uses them to grey the text.
     */
    private final List<Integer> disableDays = new ArrayList<>(); // 用来标记不可选中的日期

    private int normalTextColor = ContextCompat.getColor(getContext(), R.color.normal);
    private int ableDayTextColor = 0xFF3EBA72; // #3EBA72
    private int disableDayTextColor = 0xFFDCDCDC; // #DCDCDC
    private int titleTextSize;
    private int subtitleTextSize;
    private int dailyNumTextSize;
    private int headerHeight;
    private int rowHeight;
    private int itemInternalSpacing; // item 内部间隔
    private int padding;
    private int adjustGroupNameY;

    public interface OnTimeConfirmListener {
        /**
         * 时间确认回调
         * @param year 年
         * @param month 月
         * @param day 天
         * @param groupInfo group 信息
         * @return true 已处理,false 无法处理 (时间选择冲突)
         */
        boolean onTimeConfirm(@NonNull View view, int year, int month, int day, @Nullable GroupInfo groupInfo);
    }

    private OnTimeConfirmListener cb;

    public SimpleMonthView(Context context) {
        this(context, null);
    }

    /**
     * Sizes are fixed sp/dp values converted to pixels once. The inner spacing is 14% of the row
     * height: at 80px rows that is (int) 11.2, which is 11.
     */
    public SimpleMonthView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        titleTextSize = Candy.INSTANCE.convertSpToPx(17);
        subtitleTextSize = Candy.INSTANCE.convertSpToPx(15);
        dailyNumTextSize = Candy.INSTANCE.convertSpToPx(15);
        headerHeight = Candy.INSTANCE.convertDpToPx(74);
        rowHeight = Candy.INSTANCE.convertDpToPx(40);
        itemInternalSpacing = (int) (rowHeight * 0.14f);
        padding = Candy.INSTANCE.convertDpToPx(12);
        adjustGroupNameY = Candy.INSTANCE.convertDpToPx(1.5f);
    }

    /**
     * 绘图 04 画星期数
     */
    private void drawSubtitle(Canvas canvas) {
        paint.setColor(normalTextColor);
        paint.setTextSize(titleTextSize);

        // The weekday baseline sits half a subtitle size above the header's bottom edge, below the
        // title baseline at half the header height.
        int y = headerHeight - subtitleTextSize / 2;
        // Half a column: the content width split into 14. For width 1080 and padding 36, that is
        // 1008/14 = 72, so column 0 is centred at 36 + 72 = 108.
        int dayWidthHalf = (mWidth - padding * 2) / 14;

        for (int i = 0; i < DAY_OF_WEEK_COUNT; i++) {
            int x = (int) ((2 * i + 1) * dayWidthHalf + padding - calcTextTotalWidth(monthDayLabels[i], paint) / 2);
            canvas.drawText(monthDayLabels[i], x, y, paint);
        }
    }

    /**
     * 绘图 02 画title
     */
    private void drawTitle(Canvas canvas) {
        paint.setColor(normalTextColor);
        paint.setTextSize(titleTextSize);
        // A two-digit month, so mMonth 2 gives year + "年03月".
        String title = mYear + "年" + zeroFill(mMonth + 1) + "月";
        // Centred horizontally using the measured glyph bounds of the whole title.
        int x = (int) ((mWidth - calcTextTotalWidth(title, paint)) / 2);
        int y = headerHeight / 2;
        canvas.drawText(title, x, y, paint);
    }

    /**
     * 绘图 06 画日期数字
     */
    protected void drawDailyNumbers(Canvas canvas) {
        paint.setTextSize(dailyNumTextSize);
        // Baseline of the first day row: the header bottom plus half the row height and half the
        // text size, roughly centring the digits in the row.
        int y = (rowHeight + dailyNumTextSize) / 2 + headerHeight; // 绘制基线
        int paddingDay = (mWidth - padding * 2) / 14;
        // Column of day 1. It advances per day and wraps to 0 after 7, which is what moves y down
        // one row.
        int dayOffset = firstDayOffset();

        // A fresh Calendar on each draw decides the 今天 label, while greying uses todayCalendar
        // from set.
        Calendar today = Calendar.getInstance();
        final int tYear = today.get(Calendar.YEAR);
        final int tMonth = today.get(Calendar.MONTH);
        final int tDay = today.get(Calendar.DAY_OF_MONTH);

        for (int day = 1; day <= numTotalCount; day++) {
            String drawingText;
            if (tYear == mYear && tMonth == mMonth && day == tDay) {
                drawingText = "今天";
            } else {
                drawingText = String.valueOf(day);
            }

            // Centres the text in column dayOffset: column centre (2·dayOffset+1)·paddingDay +
            // padding, minus half the text width.
            int x = (int) ((2 * dayOffset + 1) * paddingDay + padding - calcTextTotalWidth(drawingText, paint) / 2);

            // 默认绿色
            paint.setColor(ableDayTextColor);

            // 假如日期是选择了个人时间，那么为灰色文字
            if (isOccupyFreeTimeDay(day)) {
                // The day's weekday is missing from freeTime. This branch is tested before the
                // past-day and disableDays branches, and all three give the same grey.
                paint.setColor(disableDayTextColor);
            }
            // 假如日期 < 今天，那么这个日期是已经过去的时间，为灰色文字
            else if (isPreviousDay(day)) {
                paint.setColor(disableDayTextColor);
            }
            // 假如日期在集合中，标记为不能被选中
            else if (disableDays.contains(day)) {
                paint.setColor(disableDayTextColor);
            }

            canvas.drawText(drawingText, x, y, paint);

            // 画第一次点选、第二次点选小圆点
            if (mFirstClickDay == day || mSecondClickDay == day) {
                // A 3dp-radius dot below the baseline in the paint's current colour, so it matches
                // the day's text colour.
                float width = Candy.INSTANCE.convertDpToPx(3);
                // The centre is half the text width from the text's left x plus half the radius,
                // and one inner spacing below the baseline.
                canvas.drawCircle(x + calcTextTotalWidth(drawingText, paint) / 2 + width / 2, itemInternalSpacing + y, width, paint);
            }

            // After the seventh column, return to column 0 and move the baseline down one row.
            dayOffset++;
            if (dayOffset == DAY_OF_WEEK_COUNT) {
                dayOffset = 0;
                y += rowHeight;
            }
        }
    }

    /**
     * 绘图 08 画 group 信息
     */
    void drawGroupInfo(Canvas canvas) {
        // Half-column width, the same division as in drawSubtitle and drawDailyNumbers so the bars
        // line up with the day columns.
        final int paddingDay = (mWidth - padding * 2) / 14;
        final int monthStartOffset = firstDayOffset();
        for (GroupInfo groupInfo : groupInfoList) {
            // 是否合法的时间
            if (groupInfo.isLegalTime()) {
                // GroupInfo returns 1-based day numbers; turning them into 0-based indexes lets
                // any result of 0 or less skip the group.
                int startDayIndex = groupInfo.getStartDayNumInMonth(mYear, mMonth) - 1;
                int endDayIndex = groupInfo.getEndDayNumInMonth(mYear, mMonth) - 1;
                if (startDayIndex >= 0 && endDayIndex >= 0) {
                    // Reserve value 1 gives the green bar, any other value or null gives orange,
                    // and a history group turns grey whatever its reserve value.
                    Integer groupReserve = groupInfo.isReserve();
                    int groupBackgroundColor;
                    if (groupReserve != null && groupReserve == 1) {
                        groupBackgroundColor = ableDayTextColor;
                    } else {
                        groupBackgroundColor = 0xFFFF7223; // #FF7223
                    }
                    // 历史 group
                    if (groupInfo.isHistory()) {
                        groupBackgroundColor = disableDayTextColor;
                    }
                    // 在同一周绘制
                    if (groupInfo.isStartToEndInOneWeek()) {
                        // 加上月初的偏移
                        int selfStartPosition = monthStartOffset + startDayIndex;
                        // Cell index in the grid, counted from the top-left with the 1st's offset
                        // added. For example, offset 3 and start day 5 give 3 + 4 = 7, which is
                        // row 1, column 0.
                        int selfEndPosition = monthStartOffset + endDayIndex;

                        // x1 is the start column's left edge, and x2 adds one full column
                        // (2·paddingDay) per day in the span. y1 and y2 bound the start row.
                        int x1 = padding + ((selfStartPosition % 7) * 2 * paddingDay);
                        int x2 = x1 + (selfEndPosition - selfStartPosition + 1) * 2 * paddingDay;
                        int y1 = headerHeight + (selfStartPosition / 7) * rowHeight;
                        int y2 = y1 + rowHeight;

                        // Inset by the inner spacing on every side so neighbouring bars and rows
                        // keep a gap.
                        calcRect.set(itemInternalSpacing + x1, itemInternalSpacing + y1, x2 - itemInternalSpacing, y2 - itemInternalSpacing);
                        paint.setColor(groupBackgroundColor);
                        canvas.drawRoundRect(calcRect, 10, 10, paint);
            /* group本地结束时间 */
                        if (groupInfo.getLocalFixedEndTime()) {
                            // Overdraws the right half of the last column with a plain rect,
                            // squaring off that rounded corner.
                            calcRect.set(x2 - paddingDay, itemInternalSpacing + y1, x2 - itemInternalSpacing, y2 - itemInternalSpacing);
                            canvas.drawRect(calcRect, paint); // 绘制右边直角边
                        }
            /* group本地开始时间 */
                        if (groupInfo.getLocalFixedStartTime()) {
                            // Same squaring on the left half of the first column.
                            calcRect.set(itemInternalSpacing + x1, itemInternalSpacing + y1, x1 + paddingDay, y2 - itemInternalSpacing);
                            canvas.drawRect(calcRect, paint); // 绘制左边直角边
                        }

                        // 计算 draw 文本
                        final String drawTitle = calcDrawText(groupInfo.getGroupName(), selfEndPosition - selfStartPosition + 1);
                        // White text goes on top of the bar just painted, because the bar covers
                        // the coloured day numbers drawn earlier.
                        paint.setColor(Color.WHITE);
                        if (groupInfo.getLocalFixedStartTime()) {
                            // With a fixed start there is no name: each day number from start to
                            // end is centred in its own column at x1 + paddingDay +
                            // offset·2·paddingDay.
                            int startNumFirstLine = groupInfo.getStartDayNumInMonth(mYear, mMonth);
                            int endNumFirstLine = groupInfo.getEndDayNumInMonth(mYear, mMonth);

                            int q = startNumFirstLine;
                            while(q <= endNumFirstLine) {
                                int offset = q - startNumFirstLine;
                                canvas.drawText(String.valueOf(q),
                                        x1 + paddingDay + (offset * 2 * paddingDay) - calcTextTotalWidth(String.valueOf(q), paint) / 2,
                                        (y1 + y2)/2 + itemInternalSpacing + adjustGroupNameY, paint);
                                q = q + 1;
                            }
                        } else {
                            // The trimmed name starts two inner spacings from the bar's left edge,
                            // on the same baseline as the day numbers.
                            canvas.drawText(drawTitle, itemInternalSpacing * 2 + x1, (y1 + y2)/2 + itemInternalSpacing + adjustGroupNameY, paint);

                            int startNumFirstLine = groupInfo.getStartDayNumInMonth(mYear, mMonth);
                            int endNumFirstLine = groupInfo.getEndDayNumInMonth(mYear, mMonth);
                            // For spans of three or more days, numbers resume after the name's
                            // space. Start 10, end 14 and a 7-character name give "ABCDEF.."
                            // (length 8), so numbers 12 to 14 are drawn; a name under 4 characters
                            // gives 11 to 14.
                            if (endNumFirstLine - startNumFirstLine >= 2) {
                                int drawFirstLineNum = startNumFirstLine + 2;
                                if (drawTitle.length() < 4) {
                                    drawFirstLineNum = startNumFirstLine + 1;
                                }

                                for (int j = drawFirstLineNum; j <= endNumFirstLine; j++) {
                                    int offset = j - startNumFirstLine;
                                    canvas.drawText(String.valueOf(j),
                                            x1 + paddingDay + (offset * 2 * paddingDay) - calcTextTotalWidth(String.valueOf(j), paint) / 2,
                                            (y1 + y2)/2 + itemInternalSpacing + adjustGroupNameY, paint);
                                }
                            }
                        }
                    }

                    // 跨周绘制
                    else {
                        // 加上月初的偏移
                        int selfStartPosition = monthStartOffset + startDayIndex;
                        int selfEndPosition = monthStartOffset + endDayIndex;

                        // Row of the first day; the group's last row is found from
                        // selfEndPosition.
                        int startLine = selfStartPosition / 7;
                        // 绘制第一行
                        int x1 = padding + ((selfStartPosition % 7) * 2 * paddingDay);
                        // The first row runs from the start column to the end of the week, one
                        // column per day counted by startTimeToTheWeekEndDayNum.
                        int x2 = x1 + (groupInfo.startTimeToTheWeekEndDayNum() * paddingDay * 2);
                        int y1 = headerHeight + startLine * rowHeight;
                        int y2 = y1 + rowHeight;

                        calcRect.set(itemInternalSpacing + x1, itemInternalSpacing + y1, x2 - itemInternalSpacing, y2 - itemInternalSpacing);
                        paint.setColor(groupBackgroundColor);
                        canvas.drawRoundRect(calcRect, 10, 10, paint); // 绘制圆角矩形

                        // The bar continues on the next row, so its right end is always squared.
                        calcRect.set(x2 - paddingDay, itemInternalSpacing + y1, x2 - itemInternalSpacing, y2 - itemInternalSpacing);
                        canvas.drawRect(calcRect, paint); // 绘制右边直角边

                        int startNumFirstLine = groupInfo.getStartDayNumInMonth(mYear, mMonth);
                        // Exclusive bound, the first day number on the next row. A start of 27
                        // with 2 days left in the week gives 29, so 27 and 28 are drawn here.
                        int endNumFirstLine = startNumFirstLine + groupInfo.startTimeToTheWeekEndDayNum();
               /* group本地开始时间 */
                        if (groupInfo.getLocalFixedStartTime()) {
                            calcRect.set(itemInternalSpacing + x1, itemInternalSpacing + y1, x1 + paddingDay, y2 - itemInternalSpacing);
                            paint.setColor(groupBackgroundColor);
                            canvas.drawRect(calcRect, paint); // 绘制左边直角边

                            paint.setColor(Color.WHITE);

                            int q = startNumFirstLine;
                            while(q < endNumFirstLine) {
                                int offset = q - startNumFirstLine;
                                canvas.drawText(String.valueOf(q),
                                        x1 + paddingDay + (offset * 2 * paddingDay) - calcTextTotalWidth(String.valueOf(q), paint) / 2,
                                        (y1 + y2)/2 + itemInternalSpacing + adjustGroupNameY, paint);
                                q = q + 1;
                            }
                        } else {
                            // 计算 draw 文本
                            paint.setColor(Color.WHITE);
                            // The name is trimmed to fit only the first-row span.
                            final String drawTitle = calcDrawText(groupInfo.getGroupName(), endNumFirstLine - startNumFirstLine);

                            canvas.drawText(drawTitle, itemInternalSpacing * 2 + x1, (y1 + y2)/2 + itemInternalSpacing + adjustGroupNameY, paint);
                            if (endNumFirstLine - startNumFirstLine >= 2) {
                                int drawFirstLineNum = startNumFirstLine + 2;
                                if (drawTitle.length() < 4) {
                                    drawFirstLineNum = startNumFirstLine + 1;
                                }

                                for (int j = drawFirstLineNum; j < endNumFirstLine; j++) {
                                    int offset = j - startNumFirstLine;
                                    canvas.drawText(String.valueOf(j),
                                            x1 + paddingDay + (offset * 2 * paddingDay) - calcTextTotalWidth(String.valueOf(j), paint) / 2,
                                            (y1 + y2)/2 + itemInternalSpacing + adjustGroupNameY, paint);
                                }
                            }
                        }

                        // Row holding the group's last day.
                        int endLine = selfEndPosition / 7;
            /* group 最后一行 */
                        x1 = padding;
                        x2 = x1 + (groupInfo.endTimeToTheWeekStartDayNum() * paddingDay * 2);
                        y1 = headerHeight + endLine * rowHeight;
                        y2 = y1 + rowHeight;

                        calcRect.set(itemInternalSpacing + x1, itemInternalSpacing + y1, x2 - itemInternalSpacing, y2 - itemInternalSpacing);
                        paint.setColor(groupBackgroundColor);
                        canvas.drawRoundRect(calcRect, 10, 10, paint); // 绘制圆角矩形

                        // The left end is squared because the bar arrives from the previous row.
                        calcRect.set(itemInternalSpacing + x1, itemInternalSpacing + y1, x1 + paddingDay, y2 - itemInternalSpacing);
                        canvas.drawRect(calcRect, paint); // 绘制左边直角边

                        if (groupInfo.getLocalFixedEndTime()) {
                            calcRect.set(x2 - paddingDay, itemInternalSpacing + y1, x2 - itemInternalSpacing, y2 - itemInternalSpacing);
                            canvas.drawRect(calcRect, paint); // 绘制右边直角边
                        }

                        // Exclusive end, one past the last day. With end day 3 and 3 days from
                        // week start, endNum is 4 and startNum is 1, so 1 to 3 are drawn.
                        int endNum = groupInfo.getEndDayNumInMonth(mYear, mMonth) + 1;
                        int startNum = endNum - groupInfo.endTimeToTheWeekStartDayNum();
                        int k = startNum;
                        while (k < endNum) {
                            int offset = k - startNum;
                            paint.setColor(Color.WHITE);
                            canvas.drawText(String.valueOf(k), padding + paddingDay + (offset * 2 * paddingDay) - calcTextTotalWidth(String.valueOf(k), paint) / 2, (y1 + y2)/2 + itemInternalSpacing + adjustGroupNameY, paint);
                            k = k + 1;
                        }

                        // 绘制中间的情况，假如这个 group 有中间占用的周
                        if (endLine - startLine > 1) {
                            // 注意起始线
                            for (int i = startLine + 1; i < endLine; i++) {
                                // Each full row between the first and the last is 7 columns wide
                                // with both ends squared.
                                x1 = padding;
                                x2 = x1 + (paddingDay * 7 * 2);
                                y1 = headerHeight + i * rowHeight;
                                y2 = y1 + rowHeight;

                                calcRect.set(itemInternalSpacing + x1, itemInternalSpacing + y1, x2 - itemInternalSpacing, y2 - itemInternalSpacing);
                                paint.setColor(groupBackgroundColor);
                                canvas.drawRoundRect(calcRect, 10, 10, paint);

                                calcRect.set(itemInternalSpacing + x1, itemInternalSpacing + y1, x1 + paddingDay, y2 - itemInternalSpacing);
                                canvas.drawRect(calcRect, paint); // 绘制左边直角边

                                calcRect.set(x2 - paddingDay, itemInternalSpacing + y1, x2 - itemInternalSpacing, y2 - itemInternalSpacing);
                                canvas.drawRect(calcRect, paint); // 绘制右边直角边

                                // Continues numbering from endNumFirstLine, adding 7 for each
                                // middle row already drawn. With endNumFirstLine 5, the second
                                // middle row starts at 12.
                                int theLineStartNum = endNumFirstLine + ((i - (startLine + 1)) * 7); // 当前绘制线从几开始
                                for (int h = theLineStartNum; h < theLineStartNum + 7; h++) {
                                    int offset = h - theLineStartNum;
                                    paint.setColor(Color.WHITE);
                                    canvas.drawText(String.valueOf(h), padding + paddingDay + (offset * 2 * paddingDay) - calcTextTotalWidth(String.valueOf(h), paint) / 2, (y1 + y2)/2 + itemInternalSpacing + adjustGroupNameY, paint);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The order matters: bars are drawn after the day numbers so they cover them, which is why
        // drawGroupInfo repeats its covered days in white.
        drawTitle(canvas);
        drawSubtitle(canvas);
        drawDailyNumbers(canvas);

        // Group bars appear only for the create-order and self-watching actions.
        if (TextUtils.equals(GroupInfo.Companion.getACTION_CREATE_ORDER(), action) || TextUtils.equals(GroupInfo.Companion.getACTION_SELF_WATCHING(), action)) {
            drawGroupInfo(canvas);
        }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height follows the row count from set plus the header, and the width is taken from
        // the spec's size whatever its mode. Five rows of 80px with a 148px header give 548.
        final int height = rowHeight * numRows + headerHeight;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // The only place mWidth changes, so every horizontal calculation follows the latest
        // laid-out width.
        mWidth = w;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // don't intercept touch events if disabled
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            // Only release is handled. Returning true for every event, including ACTION_DOWN,
            // keeps the gesture coming so that ACTION_UP arrives.
            case MotionEvent.ACTION_UP: {
                int day = getDayFromLocation(event.getX(), event.getY());

                // Without a listener, taps are consumed and ignored.
                if (cb != null) {
                    if (day < 0) {
                        Candy.INSTANCE.logd("SimpleMonthView touch empty1");
                        return true;
                    }

                    // 查找是否有 group
                    GroupInfo clickGroupInfo = null;
                    // The first group in sorted order that contains the day wins.
                    for (GroupInfo groupInfo : groupInfoList) {
                        if (groupInfo.timeContains(mYear, mMonth, day)) {
                            clickGroupInfo = groupInfo;
                            break;
                        }
                    }

                    // 有 group 时，触发点击 group,否则触发处理时间
                    if (clickGroupInfo != null) {
                        // A group tap is reported even for past or occupied days; its result is
                        // ignored and no dot is stored.
                        cb.onTimeConfirm(this, mYear, mMonth, day, clickGroupInfo);
                    } else {
                        // 点选的时间小于今天时间,不可选
                        if (isPreviousDay(day)) {
                            // Past days and occupied weekdays are only logged; the listener is not
                            // called.
                            Candy.INSTANCE.logd("SimpleMonthView click previous day [" + mYear + "-"  + (mMonth + 1) + "-" +  + day + "]");
                        }
                        // 占用了用户可选时间
                        else if (isOccupyFreeTimeDay(day)) {
                            Candy.INSTANCE.logd("SimpleMonthView click occupy freeTime day [" + mYear + "-"  + (mMonth + 1) + "-" +  + day + "]");
                        } else {
                            // The listener returns true when it accepts the day; only then is the
                            // day stored as a pick.
                            boolean timeIsConflict = !cb.onTimeConfirm(this, mYear, mMonth, day, null);
                            if (!timeIsConflict) {
                                // The first accepted day fills the first slot and the second fills
                                // the next; later accepted days leave both unchanged.
                                if (mFirstClickDay < 0) {
                                    mFirstClickDay = day;
                                } else if (mSecondClickDay < 0) {
                                    mSecondClickDay = day;
                                }
                                // Redraws so the new pick's dot appears.
                                postInvalidate();
                            }
                        }
                    }
                }
            }
            break;
        }

        return true;
    }

    /**
     * 设置时间
     */
    @SuppressWarnings("ConstantConditions")
    public void set(@NonNull String timeType, int year, int month, @NonNull String freeTime, @NonNull List<GroupInfo> groupInfos) {
        this.action = timeType;

        // Sets the reference "today" used by isPreviousDay until the next set call.
        todayCalendar.setTimeInMillis(System.currentTimeMillis());

        Calendar calendar = Calendar.getInstance();

        mYear = year;
        mMonth = month;

        // Moving to day 1 of the target month lets DAY_OF_WEEK give the 1st's weekday.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        dayOfWeekStart = calendar.get(Calendar.DAY_OF_WEEK);

        // Locale-dependent; with a Monday-first locale the 1st's column shifts by one.
        weekStart = calendar.getFirstDayOfWeek();

        numTotalCount = getMaxDaysInMonth(mMonth, mYear);

        // Needs the weekday, weekStart and day count computed just above, so these steps must keep
        // this order.
        numRows = calculateNumRows();

        this.freeTime = freeTime;

        // 清空上个月的 group
        groupInfoList.clear();
        // Both lists are cleared each call, so groups and disabled days never carry over from the
        // previous month.
        disableDays.clear();

        // 当前月是否有 group
        if (groupInfos.size() > 0) {
            // Only the create-group action asks GroupInfo to count bookable days as disabled too.
            boolean disableContainsBookable = TextUtils.equals(GroupInfo.Companion.getACTION_CREATE_GROUP(), this.action); // 创建 group 时，禁用日期包含可预订日期
            // Sorts the caller's list in place before copying it.
            Collections.sort(groupInfos, GroupInfo.Companion.getCOMPARATOR());
            groupInfoList.addAll(groupInfos);

            // groupInfo工作日历冲突,无法再选择的日期标记
            for (int i = 0; i < groupInfoList.size(); i++) {
                GroupInfo groupInfo = groupInfoList.get(i);
                String groupFlag = "";
                // Index 0 is "first" and the last index is "last", middle groups get an empty
                // flag, and a single group is always "single". Two groups give "first" and "last".
                if (i == 0) {
                    groupFlag = "first";
                }else if (i == groupInfoList.size() - 1) {
                    groupFlag = "last";
                }
                if (groupInfoList.size() == 1) {
                    groupFlag = "single";
                }

                disableDays.addAll(GroupInfo.Companion.calcDisableDayAndFixedTimeRange(groupInfo, year, month, groupFlag, disableContainsBookable));
            }
        }

        // Triggers a new measure so the recomputed row count changes the view height.
        requestLayout();
    }

    /**
     * 不足两位时补零
     */
    private String zeroFill(int v) {
        // Pads to two digits: 3 gives "03" and 12 gives "12".
        return v < 10 ? "0" + v : "" + v;
    }

    /**
     * 计算当前月需要的行数
     */
    private int calculateNumRows() {
        // Rounds (days + offset)/7 up. 31 days at offset 5 give 36, which is 5 remainder 1, so 6
        // rows; 28 days at offset 0 give 4 rows.
        int offset = firstDayOffset();
        int dividend = (numTotalCount + offset) / DAY_OF_WEEK_COUNT;
        int remainder = (numTotalCount + offset) % DAY_OF_WEEK_COUNT;
        return (dividend + (remainder > 0 ? 1 : 0));
    }

    /**
     * Returns the week day offset of the first day of this month.
     */
    private int firstDayOffset() {
        // Column of the 1st counted from weekStart, wrapping once. With weekStart 2 (Monday) and
        // the 1st on Sunday (1), 1 is below 2, so (1 + 7) − 2 = 6.
        return (dayOfWeekStart < weekStart ? (dayOfWeekStart + DAY_OF_WEEK_COUNT) : dayOfWeekStart) - weekStart;
    }

    /**
     * 计算文本绘制宽度
     */
    private float calcTextTotalWidth(String text, Paint p) {
        // Uses the glyph bounds' width, not the advance width, so centring follows the visible
        // ink.
        p.getTextBounds(text, 0, text.length(), textRect);
        return textRect.width();
    }

    /**
     * Returns the number of days in the specified month.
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
                // Gregorian leap rule: divisible by 4 but not by 100, or divisible by 400.
                return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0) ? 29 : 28;

            default:
                // Any month outside 0 to 11 throws, which set and getDayFromLocation pass on.
                throw new IllegalArgumentException("Invalid Month");
        }
    }

    /**
     * 是否是今天之前 (已经过去的日期)
     * @param dayInCurrentMonth 当前月天的数字
     */
    private boolean isPreviousDay(int dayInCurrentMonth) {
        int todayYear = todayCalendar.get(Calendar.YEAR);
        int todayMonth = todayCalendar.get(Calendar.MONTH);
        int todayDay = todayCalendar.get(Calendar.DAY_OF_MONTH);
        // A day is past if its year, its month, or its day within today's month is earlier than
        // todayCalendar's.
        return mYear < todayYear || (mYear == todayYear && mMonth < todayMonth) || (mYear == todayYear && mMonth == todayMonth && dayInCurrentMonth < todayDay);
    }

    /**
     * 某天已经选择了个人时间
     * @param dayInCurrentMonth 当前月天的数字
     */
    private boolean isOccupyFreeTimeDay(int dayInCurrentMonth) {
        // Keeps the calendar's current time of day and changes only the date.
        freeTimeCalendar.set(mYear, mMonth, dayInCurrentMonth);
        int dayOfWeek = freeTimeCalendar.get(Calendar.DAY_OF_WEEK);
        // Maps Calendar's Sunday = 1 … Saturday = 7 to the freeTime scheme, Monday = 1 … Sunday =
        // 7. Wednesday (4) becomes 3, and Sunday (1) becomes 0, then 7.
        int dayOfWeekFixed = dayOfWeek - 1; // 将星期天 0 转入 7
        if (dayOfWeekFixed == 0) {
            dayOfWeekFixed = 7;
        }
        // Occupied when the digit is missing; for example, freeTime "12345" marks every Saturday
        // and Sunday.
        return !freeTime.contains(String.valueOf(dayOfWeekFixed));
    }

    /**
     * 计算 draw text
     */
    private String calcDrawText(String groupName, int canDrawPositionSize) {
        // Returned empty when the span is less than one column.
        String drawTitle = "";
        // 可绘制文本
        if (canDrawPositionSize == 1) {
            // A one-column span keeps one character plus "..".
            if (groupName.length() <= 1) {
                drawTitle = groupName;
            } else {
                drawTitle = groupName.substring(0, 1) + "..";
            }
        } else if (canDrawPositionSize > 1) {
            // Wider spans keep up to 6 characters: a 9-character name becomes its first 6 plus
            // "..".
            if (groupName.length() <= 6) {
                drawTitle = groupName;
            } else {
                drawTitle = groupName.substring(0, 6) + "..";
            }
        }
        return drawTitle;
    }

    /**
     * 设置监听
     * @param cb 监听事件
     */
    public void setListener(OnTimeConfirmListener cb) {
        // Replaces any earlier listener; null turns tap reporting off.
        this.cb = cb;
    }

    /**
     * @param x The x position of the touch event
     * @return The day of the month, or -1 if the position wasn't in a valid day
     */
    @SuppressWarnings("WeakerAccess")
    public int getDayFromLocation(float x, float y) {
        int day;
        // Taps in the left or right padding map to no day.
        if (x < padding || x > mWidth - padding) {
            day = -1;
        } else {
            // The cast applies to the difference before an int division that truncates toward
            // zero, so a point up to one row height above the header still counts as row 0.
            int yDay = (int) (y - headerHeight) / rowHeight;
            // Column = (x − padding)·7 / content width, truncated. With width 1080, padding 36 and
            // x 300, 264·7/1008 = 1.83 gives column 1; subtracting the offset and adding 1 gives
            // the day in that row.
            day = (int) (((x - padding) * DAY_OF_WEEK_COUNT) / (mWidth - padding - padding)) - firstDayOffset() + 1;
            day += yDay * DAY_OF_WEEK_COUNT;
            // Cells before the 1st or after the month's last day, and an out-of-range month, all
            // give -1.
            if (mMonth > 11 || mMonth < 0 || getMaxDaysInMonth(mMonth, mYear) < day || day < 1) {
                day = -1;
            }
        }
        return day;
    }

}
