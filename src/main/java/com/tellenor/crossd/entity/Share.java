/*
 * A shared post with its author, text, image keys and counters; the boxed fields, such as
 * distance, praiseId and topicId, can be null.
 */
package com.tellenor.crossd.entity;

public class Share {
    public int id;
    public Integer userId;
    public String nickname;
    public String avatar;
    public String description;
    public String imgs; // 逗号分隔的图片key
    public long createTime;
    public int praiseCount;
    public int commentCount;
    public Double distance;
    public Integer praiseId;
    public Integer attentionId;
    public Integer topicId;
    public String topicTitle;
}
