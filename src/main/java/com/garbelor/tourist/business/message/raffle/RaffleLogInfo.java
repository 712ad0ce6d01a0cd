/*
 * Holds one user's draw record as strings; the content adapter parses prizeLv as a number and
 * treats isLuckDraw "1" as drawn.
 */
package com.garbelor.tourist.business.message.raffle;

import com.garbelor.tourist.BaseEntity;

public class RaffleLogInfo extends BaseEntity {
    public String id;
    public String userId;
    public String groupId;
    public String userType;
    public String nickName;
    public String telephone;
    public String prizeId;
    public String prizeLv;
    public String isLuckDraw;
    public String createTime;
    public String prizeName;
    public String icon;
}
