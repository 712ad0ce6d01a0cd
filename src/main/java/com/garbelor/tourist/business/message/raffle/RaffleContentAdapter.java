/*
 * Shows one list row per draw record: each row has an avatar, a "nickname(phone)" label and a
 * prize-level label. The rows are drawn inside a vlayout DelegateAdapter with a linear layout
 * helper. set replaces the whole backing list, and each bind reads that list's size to choose the
 * row's background. Prize labels come from the record's prizeLv text, mapped onto Chinese
 * numerals.
 */
package com.garbelor.tourist.business.message.raffle;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.garbelor.tourist.R;

import java.util.ArrayList;
import java.util.List;

public class RaffleContentAdapter extends DelegateAdapter.Adapter<RecyclerView.ViewHolder> {

    private final LinearLayoutHelper layoutHelper = new LinearLayoutHelper();
    /**
     * Index 0 to 9 holds the numerals for levels one to ten, so a level n is read at n - 1.
     */
    private final String[] raffleLevel = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    private final List<RaffleLogInfo> dataList = new ArrayList<>();

    public RaffleContentAdapter() {

    }

    /**
     * On an initial request the old rows are reported as removed and the new ones as inserted,
     * which lets RecyclerView animate the swap; otherwise the list is replaced and a full refresh
     * is signalled. An empty input leaves zero rows either way.
     */
    public void set(@NonNull List<RaffleLogInfo> raffleLogInfoList, boolean initialRequest) {
        if (initialRequest) {
            notifyItemRangeRemoved(0, dataList.size());
            dataList.clear();
            dataList.addAll(raffleLogInfoList);
            notifyItemRangeInserted(0, dataList.size());
        } else {
            dataList.clear();
            dataList.addAll(raffleLogInfoList);
            notifyDataSetChanged();
        }
    }

    @Override
    public LayoutHelper onCreateLayoutHelper() {
        return layoutHelper;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_raffle_content, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((HeaderViewHolder) holder).refresh(dataList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }


    class HeaderViewHolder extends RecyclerView.ViewHolder {

        ImageView vAvatar;

        TextView vDisplayName;

        TextView vLv;

        View vLine;

        int pos;

        RaffleLogInfo rli;

        HeaderViewHolder(View itemView) {
            super(itemView);
            vAvatar = (ImageView) itemView.findViewById(R.id.v_avatar);
            vDisplayName = (TextView) itemView.findViewById(R.id.v_display_name);
            vLv = (TextView) itemView.findViewById(R.id.v_lv);
            vLine = itemView.findViewById(R.id.v_line);
        }


        public void refresh(@NonNull final RaffleLogInfo raffleLogInfo, int position) {
            this.rli = raffleLogInfo;
            this.pos = position;

            // Background depends on where the row sits. A lone row gets the single-piece
            // background, the first row gets the top piece, the last row gets the bottom piece and
            // the rest get the center piece; the divider is hidden on the lone row and on the last
            // row. For 3 rows, positions 0, 1 and 2 get top, center and bottom.
            if (dataList.size() == 1) {
                itemView.setBackgroundResource(R.drawable.raffle_tip_content_bg);
                vLine.setVisibility(View.INVISIBLE);
            } else if (position == 0) {
                itemView.setBackgroundResource(R.drawable.raffle_tip_content_bg_top);
                vLine.setVisibility(View.VISIBLE);
            } else if (position == dataList.size() - 1) {
                itemView.setBackgroundResource(R.drawable.raffle_tip_content_bg_bottom);
                vLine.setVisibility(View.INVISIBLE);
            } else {
                itemView.setBackgroundResource(R.drawable.raffle_tip_content_bg_center);
                vLine.setVisibility(View.VISIBLE);
            }

            // A non-empty icon URL is loaded and cropped to a circle; an empty or null one shows
            // the default round picture.
            if (!TextUtils.isEmpty(raffleLogInfo.icon))
                Glide.with(itemView.getContext()).load(raffleLogInfo.icon).apply(RequestOptions.circleCropTransform()).into(vAvatar);
            else
                vAvatar.setImageResource(R.drawable.default_picture_circle);

            // String concatenation prints a null nickName or telephone as the text "null".
            vDisplayName.setText(rli.nickName + "(" + rli.telephone + ")");
            try {
                // Only records flagged "1" that have a level show a prize. For example, prizeLv
                // "3" parses to 3 and reads raffleLevel[2], giving "三等奖". A prize named "未中奖"
                // keeps that text instead.
                if (!TextUtils.isEmpty(rli.prizeLv) && TextUtils.equals(rli.isLuckDraw, "1")) {
                    if (TextUtils.equals("未中奖", rli.prizeName)) vLv.setText("未中奖");
                    else vLv.setText(raffleLevel[Integer.parseInt(rli.prizeLv) - 1] + "等奖");
                } else {
                    vLv.setText("未抽奖");
                }
            } catch (Exception e) {
                // A prizeLv that is not a number, or lies outside 1..10, throws while being parsed
                // or indexed and leaves the label blank.
                vLv.setText("");
            }
        }
    }

}
