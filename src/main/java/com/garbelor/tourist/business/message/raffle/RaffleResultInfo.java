/*
 * Holds a draw outcome with its win flag and prize level; extraReal returns the nested data field
 * instead of this instance.
 */
package com.garbelor.tourist.business.message.raffle;

import com.garbelor.tourist.api.ApiEntity;

import org.jetbrains.annotations.NotNull;

public class RaffleResultInfo extends ApiEntity {

    /**
     * 是否中奖
     */
    public String luckDraw;

    /**
     * 奖品等级
     */
    public String prizeLv;

    /**
     * 奖品信息
     */
    RaffleResultInfo prizeInfo;

    RaffleResultInfo data;

    @NotNull
    @Override
    public Object extraReal() throws Exception {
        return data;
    }
}
