/*
 * A topic with a cover image key, a title, a description, and visit and join counts.
 */
package com.tellenor.crossd.entity;

public class Topic {
    public int id;
    public String title;
    public String description;
    public String img;
    public int scanCount;
    public int joinCount;
}
