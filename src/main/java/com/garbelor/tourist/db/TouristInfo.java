/*
 * Plain nullable holder for one tourist: a numeric user id, a nickname and an icon string, built
 * by TouristInfoDao in column order.
 */
package com.garbelor.tourist.db;

/**
 * Tourist row kept by greenDAO in table TOURIST_INFO.
 */
public class TouristInfo {

    /**
     * Also the primary key; left null, an insert fills it with the new row id.
     */
    private Long userId;
    private String nickName;
    private String icon;

    public TouristInfo() {
    }

    public TouristInfo(Long userId, String nickName, String icon) {
        this.userId = userId;
        this.nickName = nickName;
        this.icon = icon;
    }

    public Long getUserId() {
        return this.userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return this.nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

}
