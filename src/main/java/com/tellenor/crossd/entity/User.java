/*
 * Account and profile data, also stored in preferences as the current user; it holds location,
 * counters and unread comment and praise counts.
 */
package com.tellenor.crossd.entity;

public class User {
    public int id;
    public String nickname;
    public String avatar;
    public String sign;
    public double latitude;
    public double longitude;
    public int masterCount;
    public int slaveCount;
    public int praiseCount;
    public int masterId;
    public String title;
    public long createTime;
    public int unreadComments;
    public int unreadPraises;
}
