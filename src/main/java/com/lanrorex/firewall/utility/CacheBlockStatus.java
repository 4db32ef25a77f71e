/*
 * Immutable pair holding a filter list id and whether a packet was allowed by it.
 */
package com.lanrorex.firewall.utility;

public class CacheBlockStatus {
    public final int filterListId;
    public final boolean packetAllowed;

    public CacheBlockStatus(int filterListId, boolean packetAllowed) {
        this.filterListId = filterListId;
        this.packetAllowed = packetAllowed;
    }
}
