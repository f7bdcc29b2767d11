/*
 * Plain data holder for a comment on a share, with its author, an optional reply target, and imgs
 * and description fields.
 */
package com.tellenor.crossd.entity;

public class Comment {
    public int shareId;
    public int userId;
    public String nickname;
    public String avatar;
    public String content;
    public long createTime;
    public int replyUserId;
    public String replyNickname;
    public String imgs;
    public String description;
}
