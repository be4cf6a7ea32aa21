/*
 * Pairs a drawable resource id with a display label and a string key, tid. The setters for
 * resource and text return this so calls can be chained. tid has no setter and stays fixed after
 * construction, and lookups match on it.
 */
package com.cyrator.timeeggs.galaxy.timeegg.common;

public class TypeEntity {

    private int resource;
    private String text;
    private String tid;

    public TypeEntity(int resource, String text, String tid) {
        this.resource = resource;
        this.text = text;
        this.tid = tid;
    }

    public int getResource() {
        return resource;
    }

    public TypeEntity setResource(int resource) {
        this.resource = resource;
        return this;
    }

    public String getText() {
        return text;
    }

    public TypeEntity setText(String text) {
        this.text = text;
        return this;
    }

    public String getTid() {
        return tid;
    }
}
