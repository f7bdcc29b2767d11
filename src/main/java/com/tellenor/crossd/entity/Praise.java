/*
 * Data for one praise: the praiser, the time, and the praised share's id, images and description.
 */
package com.tellenor.crossd.entity;

public class Praise {
    public int shareId;
    public int userId;
    public String nickname;
    public String avatar;
    public long createTime;
    public String imgs;
    public String description;
}
