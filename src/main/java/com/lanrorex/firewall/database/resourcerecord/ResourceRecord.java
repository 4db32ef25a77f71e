package com.lanrorex.firewall.database.resourcerecord;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * One DNS answer: the name that was queried (qName) and an address (resource) the answer gave for
 * it. time is when the answer was received (milliseconds) and ttl the record's time to live in
 * seconds, so the record expires at time + ttl * 1000. One row is kept per address and name; a
 * later answer for the same pair replaces it.
 */
@SuppressWarnings("unused")
public class ResourceRecord {
    public long id;
    public String qName;
    public String resource;
    public long time;
    public int ttl;

    public ResourceRecord() {}

    public ResourceRecord(String qName, String resource, long time, int ttl) {
        this.qName = qName;
        this.resource = resource;
        this.time = time;
        this.ttl = ttl;
    }

    public String getQName() {
        return qName;
    }

    public String getResource() {
        return resource;
    }

    @Override
    @NonNull
    public String toString() {
        return "qname=" + qName +
                ", resource=" + resource +
                ", time=" + new Date(time) +
                ", ttl=" + ttl;
    }
}
