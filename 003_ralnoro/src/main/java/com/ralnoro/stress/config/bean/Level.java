/*
 * Pairs a hierarchy level name with a member for JSON output through Jackson 1 annotations. It
 * also carries levelNum and isLeaf, which JsonIgnore keeps out of JSON, plus liKey, which is
 * written.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * NON_EMPTY leaves out null or empty properties, so a member or liKey left null is not written at
 * all.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@JsonPropertyOrder({ "level", "member" })
public class Level {

    private String level;
    private String member;
    @JsonIgnore public int levelNum;
    public String liKey;
    @JsonIgnore public boolean isLeaf;

    // The no-argument constructor lets Jackson create instances when reading JSON.
    public Level() {}

    public Level(String level, String member, int levelNum, String liKey, boolean isLeaf) {
        this.level = level;
        this.member = member;
        this.levelNum = levelNum;
        this.liKey = liKey;
        this.isLeaf = isLeaf;
    }

    public String getLiKey() {
        return liKey;
    }

    public void setLiKey(String liKey) {
        this.liKey = liKey;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
