/*
 * Pairs two strings in one mutable object, and each accessor reads or replaces one field with no
 * check for null or blank text.
 */
package com.ralnoro.stress.config.bean;

/**
 * A property: a key and its value.
 */
public class KeyValue {
    private String key;
    private String value;

    /**
     * Leaves key and value null until the setters fill them.
     */
    public KeyValue() {
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
}
