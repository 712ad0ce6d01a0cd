/*
 * Holds one prize's level, name and count; the constructor leaves prizeLv at 0, and the footer
 * adapter overwrites it with each prize's list index.
 */
package com.garbelor.tourist.business.message.raffle;

import com.garbelor.tourist.BaseEntity;

/**
 * 奖品信息
 */
public class PrizeInfo extends BaseEntity {
    /**
     * 奖项等级
     */
    public int prizeLv;

    /**
     * 奖品名称
     */
    public String prizeName;

    /**
     * 奖品数量
     */
    public String prizeNumber;

    public PrizeInfo(String prizeName, String prizeNumber) {
        this.prizeName = prizeName;
        this.prizeNumber = prizeNumber;
    }
}
