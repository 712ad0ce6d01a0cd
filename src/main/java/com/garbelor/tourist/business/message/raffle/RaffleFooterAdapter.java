/*
 * Shows the prize list as one row holding a TagFlowLayout, with one tag per prize giving its
 * level, name and count. set copies the prizes into dataList, and binding the single row hands
 * that same list to refresh. refresh numbers the prizes by position, drops a trailing "未中奖" entry
 * and installs a fresh TagAdapter. Each tag's background is chosen from its position in the list.
 */
package com.garbelor.tourist.business.message.raffle;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.garbelor.tourist.R;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

public class RaffleFooterAdapter extends DelegateAdapter.Adapter<RecyclerView.ViewHolder> {

    private final LinearLayoutHelper layoutHelper = new LinearLayoutHelper();
    private final String[] raffleLevel = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    private final List<PrizeInfo> dataList = new ArrayList<>();


    public RaffleFooterAdapter() {

    }

    public void set(@NonNull List<PrizeInfo> prizeInfoList) {
        dataList.clear();
        dataList.addAll(prizeInfoList);
        notifyDataSetChanged();
    }

    @Override
    public LayoutHelper onCreateLayoutHelper() {
        return layoutHelper;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_raffle_footer, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((FooterViewHolder) holder).refresh(dataList);
    }

    @Override
    public int getItemCount() {
        // Always one row, whatever the list holds; the prizes are laid out as tags inside it.
        return 1;
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        TagFlowLayout lRaffleContent;

        FooterViewHolder(View itemView) {
            super(itemView);
            lRaffleContent = (TagFlowLayout) itemView.findViewById(R.id.l_raffle_content);
        }

        /**
         * The list passed here is the adapter's own dataList, so the index writes and the removal
         * below change the stored data until set is called again.
         */
        public void refresh(@NonNull List<PrizeInfo> prizeInfoList) {

            // Visibility is decided before the trailing "未中奖" entry is removed, so a list holding
            // only that entry stays visible with no tags.
            lRaffleContent.setVisibility(prizeInfoList.isEmpty() ? View.GONE : View.VISIBLE);
            // Levels are 0-based list indexes written before the removal: the first prize gets 0
            // and shows as "一等奖".
            for (int i = 0; i < prizeInfoList.size(); i++) {
                PrizeInfo prizeInfo = prizeInfoList.get(i);
                prizeInfo.prizeLv = i;
            }
            // Only the last entry is checked, and only when its name is exactly "未中奖".
            if (prizeInfoList.size() > 0) {
                PrizeInfo prizeInfo = prizeInfoList.get(prizeInfoList.size() - 1);
                if (TextUtils.equals("未中奖", prizeInfo.prizeName))
                    prizeInfoList.remove(prizeInfo);
            }
            lRaffleContent.setAdapter(new TagAdapter<PrizeInfo>(prizeInfoList) {
                @Override
                public View getView(FlowLayout parent, int position, PrizeInfo o) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_raffle_setting_show, parent, false);
                    View lContent = view.findViewById(R.id.l_content);
                    View vLine = view.findViewById(R.id.v_line);
                    // The size read here is after the removal, so for 3 prizes plus a trailing
                    // "未中奖" the tags at 0, 1 and 2 get the top, center and bottom backgrounds.
                    if (prizeInfoList.size() == 1) {
                        lContent.setBackgroundResource(R.drawable.raffle_tip_content_bg);
                        vLine.setVisibility(View.INVISIBLE);
                    } else if (position == 0) {
                        lContent.setBackgroundResource(R.drawable.raffle_tip_content_bg_top);
                        vLine.setVisibility(View.VISIBLE);
                    } else if (position == prizeInfoList.size() - 1) {
                        lContent.setBackgroundResource(R.drawable.raffle_tip_content_bg_bottom);
                        vLine.setVisibility(View.INVISIBLE);
                    } else {
                        lContent.setBackgroundResource(R.drawable.raffle_tip_content_bg_center);
                        vLine.setVisibility(View.VISIBLE);
                    }
                    TextView vLv = (TextView) view.findViewById(R.id.v_lv);
                    TextView vName = (TextView) view.findViewById(R.id.v_name);
                    TextView vCount = (TextView) view.findViewById(R.id.v_count);
                    // Indexes 0 to 9 map to "一等奖" through "十等奖"; the eleventh prize and later show
                    // no level text.
                    vLv.setText(o.prizeLv < raffleLevel.length ? raffleLevel[o.prizeLv] + "等奖" : "");
                    vName.setText(o.prizeName);
                    vCount.setText("奖品数量 " + o.prizeNumber);
                    return view;
                }
            });
        }
    }

}
