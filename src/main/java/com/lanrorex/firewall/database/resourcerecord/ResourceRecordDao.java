package com.lanrorex.firewall.database.resourcerecord;

/**
 * insert replaces a stored record with the same address and name. getDNS gives the name of the
 * newest record for an address, or null when there is none. clean drops every record whose time
 * to live has run out by now.
 */
public interface ResourceRecordDao {
    void insert(ResourceRecord resourceRecord);

    String getDNS(String resource);

    void clean(long now);
}
