/*
 * Shows a bottom-anchored dialog with one cell per day between a start date and an end date, in a
 * four-column grid. The user toggles days, and the chosen days are handed back on submit. Builder
 * collects settings in a private Params object. create() fills a TimesAdapter with one TimesInfo
 * per day, marking days that match the default values, and wires the select-all and submit buttons
 * to that adapter. The adapter's list is the only selection state: cell clicks, select-all and
 * getSelected all read or write the select flags of the same TimesInfo objects.
 */
package com.garbelor.tourist.business.guide;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garbelor.tourist.App;
import com.garbelor.tourist.Candy;
import com.garbelor.tourist.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OrderCarTimeDialog extends Dialog {

    public OrderCarTimeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * One grid cell: a day and whether it is selected. Cell clicks and selectAll change the flag
     * in place.
     */
    public static class TimesInfo {

        Calendar time;
        boolean select;

        TimesInfo(Calendar calendar, boolean selected) {
            time = calendar;
            select = selected;
        }

    }

    /**
     * Owns the cells shown in the grid. Every selection query reads their select flags, so the
     * dialog keeps no separate selection list.
     */
    static class TimesAdapter extends RecyclerView.Adapter {

        final List<TimesInfo> timeInfoList = new ArrayList<>();
        /**
         * Runs after a cell toggles. It also decides whether cells get a click handler at all (see
         * ViewHolder).
         */
        private View.OnClickListener cb;

        public void setListener(View.OnClickListener listener) {
            cb = listener;
        }

        /**
         * Replaces the contents with the given items, held in the adapter's own list. Null leaves
         * it empty, and either way the whole grid is redrawn.
         */
        public void set(List<TimesInfo> dataList) {
            timeInfoList.clear();
            if (dataList != null) {
                timeInfoList.addAll(dataList);
            }
            notifyDataSetChanged();
        }

        public void selectAll(boolean s) {
            for (int i=0; i<timeInfoList.size(); i++) {
                timeInfoList.get(i).select = s;
            }
            notifyDataSetChanged();
        }

        /**
         * Returns true for an empty list, since no cell is unselected.
         */
        public boolean isAllSelect() {
            for (int i=0; i<timeInfoList.size(); i++) {
                if (!timeInfoList.get(i).select) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Collects the Calendar objects of selected cells in list order, which is day order when
         * create filled the list. Returns an empty list if nothing is selected.
         */
        public List<Calendar> getSelected() {
            List<Calendar> results = new ArrayList<>();
            for (int i=0; i<timeInfoList.size(); i++) {
                if (timeInfoList.get(i).select) {
                    results.add(timeInfoList.get(i).time);
                }
            }
            return results;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.order_create_car_time_content, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ViewHolder) holder).refresh(timeInfoList.get(position), position);
        }

        @Override
        public int getItemCount() {
            return timeInfoList.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * Adapter position of the bound cell, kept so a click can redraw just this cell.
             */
            int pos = 0;
            TextView vContent;
            /**
             * The bound item. The click flips its flag directly, so the adapter's list sees the
             * change.
             */
            TimesInfo t;

            ViewHolder(View itemView) {
                super(itemView);
                vContent = (TextView) itemView;
                // The toggle handler is attached only if a listener is already set when the holder
                // is built. Since create sets one only for editable dialogs, cells of a
                // non-editable dialog get no toggle handler.
                if (cb != null) {
                    vContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag is flipped before the outer listener runs, so its
                            // isAllSelect call sees the new state.
                            t.select = !t.select;
                            notifyItemChanged(pos);
                            if (cb != null) {
                                cb.onClick(v);
                            }
                        }
                    });
                }
            }

            void refresh(TimesInfo timesInfo, int position) {
                pos = position;
                t = timesInfo;
                // Calendar.MONTH is zero-based, hence the +1. Month and day are zero-padded, so 5
                // March gives MONTH 2, then 3, then "03-05".
                int month = t.time.get(Calendar.MONTH) + 1;
                String strMonth = (month < 10? "0" : "") + month;
                int day = t.time.get(Calendar.DAY_OF_MONTH);
                String strDay = (day < 10? "0" : "") + day;
                String value = strMonth + "-" + strDay;
                vContent.setText(value);
                // Both branches set both colors because holders are reused: a recycled cell would
                // otherwise keep the previous item's colors.
                if (t.select) {
                    vContent.setBackgroundColor(ContextCompat.getColor(App.Companion.get(), R.color.colorPrimary));
                    vContent.setTextColor(ContextCompat.getColor(App.Companion.get(), R.color.white));
                } else {
                    vContent.setBackgroundColor(ContextCompat.getColor(App.Companion.get(), R.color.white));
                    vContent.setTextColor(ContextCompat.getColor(App.Companion.get(), R.color.normal));
                }
            }

        }

    }

    /**
     * Receives the dialog and the selected days on submit. Nothing here dismisses the dialog, so
     * the listener decides whether to close it.
     */
    public interface OnDateSelectedListener {
        void onDateSelected(Dialog dialog, List<Calendar> selectedTimes);
    }

    /**
     * Each setter stores into Params and returns this for chaining. Settings take effect only when
     * create runs.
     */
    public static class Builder {
        private final Params params = new Params();

        public Builder(Context context) {
            params.context = context;
        }

        public Builder setOnTimeSelectedListener(OnDateSelectedListener onDateSelectedListener) {
            params.callback = onDateSelectedListener;
            return this;
        }

        /**
         * Both ends must be non-null for any day to appear; otherwise create shows an empty grid.
         */
        public Builder setTimeEdge(Calendar startTime, Calendar endTime) {
            params.startTime = startTime;
            params.endTime = endTime;
            return this;
        }

        public Builder setEditable(boolean able) {
            params.editable = able;
            return this;
        }

        /**
         * Days in this list start selected. Matching ignores the time of day.
         */
        public Builder setDefaultValue(List<Calendar> defaultValues) {
            params.lastValues = defaultValues;
            return this;
        }

        /**
         * Each call builds a new dialog and view, but they share this Builder's single adapter and
         * Params.
         */
        public OrderCarTimeDialog create() {
            final OrderCarTimeDialog dialog = new OrderCarTimeDialog(params.context,
                    params.shadow ? R.style.Theme_Light_NoTitle_Dialog
                            : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
            View view = LayoutInflater.from(params.context).inflate(R.layout.order_create_car_time_dialog,
                    null);

            RecyclerView vTimes = (RecyclerView) view.findViewById(R.id.vTimes);
            vTimes.setLayoutManager(new GridLayoutManager(params.context, 4));
            vTimes.setAdapter(params.adapter);

            // Refresh times
            if (params.startTime != null && params.endTime != null) {
                List<TimesInfo> dataList = new ArrayList<>();
                // Each cell is a clone of startTime shifted by i days, so startTime itself is not
                // changed. If the day count is zero or less, the loop adds nothing.
                int dayCount = Candy.INSTANCE.timeInterval(params.startTime, params.endTime);
                for (int i = 0; i < dayCount; i++) {
                    Calendar tempTime = (Calendar) params.startTime.clone();
                    tempTime.add(Calendar.DAY_OF_MONTH, i);
                    if (params.lastValues != null) {
                        boolean find = false;
                        for (Calendar sel : params.lastValues) {
                            // Only year, month and day are compared. A default value at 18:30 on 5
                            // March therefore matches the 5 March cell whatever that cell's time
                            // of day.
                            if (tempTime.get(Calendar.YEAR) == sel.get(Calendar.YEAR) &&
                                    tempTime.get(Calendar.MONTH) == sel.get(Calendar.MONTH) &&
                                    tempTime.get(Calendar.DAY_OF_MONTH) == sel.get(Calendar.DAY_OF_MONTH)) {
                                find = true;
                                break;
                            }
                        }
                        dataList.add(new TimesInfo(tempTime, find));
                    } else {
                        dataList.add(new TimesInfo(tempTime, false));
                    }
                }
                params.adapter.set(dataList);
            } else {
                params.adapter.set(new ArrayList<TimesInfo>());
            }

            // Refresh select all button
            params.selectAll = false;
            final TextView vFunc = (TextView) view.findViewById(R.id.vFunc);
            vFunc.setText(params.selectAll ? "取消全选" : "全选");
            vFunc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the stored flag rather than checking isAllSelect. The cell listener
                    // below keeps this flag in sync after single-cell changes.
                    params.selectAll = !params.selectAll;
                    params.adapter.selectAll(params.selectAll);
                    vFunc.setText(params.selectAll ? "取消全选" : "全选");
                }
            });
            if (params.editable) {
                // Watch date selection and update select all status
                params.adapter.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Recomputed after each cell toggle, so selecting the last unselected day
                        // switches the button to its cancel label.
                        params.selectAll = params.adapter.isAllSelect();
                        vFunc.setText(params.selectAll ? "取消全选" : "全选");
                    }
                });
            }
            vFunc.setVisibility(params.editable ? View.VISIBLE : View.GONE);

            View vSubmit = view.findViewById(R.id.vSubmit);
            vSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (params.callback != null) {
                        // Passes the adapter's own Calendar objects, collected at the moment of
                        // the tap.
                        params.callback.onDateSelected(dialog, params.adapter.getSelected());
                    }
                }
            });

            // Window layout: full width, bottom aligned
            Window win = dialog.getWindow();
            if (win != null) {
                // Zero decor padding plus MATCH_PARENT width makes the sheet span the full screen
                // width at the bottom.
                win.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = win.getAttributes();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                win.setAttributes(lp);
                win.setGravity(Gravity.BOTTOM);
                win.setWindowAnimations(R.style.Animation_Bottom_Rising);
            }
            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(params.canCancel);
            dialog.setCancelable(params.canCancel);
            return dialog;
        }

    }

    /**
     * Holds the Builder settings plus the adapter and select-all flag that create's listeners
     * capture and share.
     */
    private static final class Params {
        private Context context;
        /**
         * No Builder setter changes shadow or canCancel, so the shadowed theme is used and the
         * dialog can always be cancelled.
         */
        private boolean shadow = true;
        private boolean canCancel = true;
        private OnDateSelectedListener callback;
        private Calendar startTime;
        private Calendar endTime;
        private List<Calendar> lastValues;

        private final TimesAdapter adapter = new TimesAdapter();
        private boolean selectAll = true;
        private boolean editable = true;
    }

}
