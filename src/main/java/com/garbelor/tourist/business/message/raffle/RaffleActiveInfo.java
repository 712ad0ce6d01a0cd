/*
 * Carries a user's prize level, prize name, draw flag and visitor flag as strings; extraReal hands
 * back the nested data field, not this instance.
 */
package com.garbelor.tourist.business.message.raffle;

import com.garbelor.tourist.api.ApiEntity;

import org.jetbrains.annotations.NotNull;

public class RaffleActiveInfo extends ApiEntity {

    /**
     * 奖品等级
     */
    public String prizeLv;
    /**
     * 奖品名称
     */
    public String prizeName;
    /**
     * 是否已抽过奖 （1表示有）
     */
    public String isLuckDraw;
    public String isVisitor;

    RaffleActiveInfo data;
    @NotNull
    @Override
    public Object extraReal() throws Exception {
        return data;
    }
}
