/*
 * Describes a draw activity: owner, group, name, prize list, total count and creation time.
 * extraReal reaches two levels down through data and luckDraw.
 */
package com.garbelor.tourist.business.message.raffle;

import com.garbelor.tourist.api.ApiEntity;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/***
 * 抽奖信息
 */
public class RaffleInfo extends ApiEntity {
    public Long userId;
    public String groupId;
    public Integer userType;
    public String id;
    public String activityName;
    public List<PrizeInfo> prizeList;
    public String totalNumber;
    public Long createTime;


    private RaffleInfo data;
    private RaffleInfo luckDraw;

    @NotNull
    @Override
    public Object extraReal() throws Exception {
        // Throws a NullPointerException when data is null; returns null when data holds no
        // luckDraw.
        return data.luckDraw;
    }
}
