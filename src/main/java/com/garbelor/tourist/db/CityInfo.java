/*
 * Plain holder for one CITY_INFO row: a nullable Long id, which CityInfoDao fills in after an
 * insert, and a nullable name, each with a getter and setter.
 */
package com.garbelor.tourist.db;

/**
 * City row kept by greenDAO in table CITY_INFO.
 */
public class CityInfo {

    private Long id;
    private String name;

    public CityInfo() {
    }

    public CityInfo(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
