/*
 * Plain data holder with an avatar key, a nickname and a message count.
 */
package com.tellenor.crossd.entity;

public class Message {
    public String avatar;
    public String nickname;
    public int messageCount;
}
