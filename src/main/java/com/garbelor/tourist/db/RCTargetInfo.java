/*
 * Plain nullable holder for one conversation target: a numeric row id, the target id string, a
 * display name and a portrait string. RCTargetInfoDao builds it through the four-argument
 * constructor in table column order and reads it back through the getters.
 */
package com.garbelor.tourist.db;

/**
 * Name and portrait of a RongCloud conversation target, kept by greenDAO in table RCTARGET_INFO.
 */
public class RCTargetInfo {

    /**
     * Null until inserted, unless set by hand.
     */
    private Long id;
    private String targetId;
    private String name;
    private String portrait;

    public RCTargetInfo() {
    }

    public RCTargetInfo(Long id, String targetId, String name, String portrait) {
        this.id = id;
        this.targetId = targetId;
        this.name = name;
        this.portrait = portrait;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTargetId() {
        return this.targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortrait() {
        return this.portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

}
