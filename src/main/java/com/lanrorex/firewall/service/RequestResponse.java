/*
 * Result holder for a filter-list request, read by the worker.
 */
package com.lanrorex.firewall.service;

public class RequestResponse {

    /**
     * True only when the server reported success and, with domains, every page succeeded.
     */
    public boolean success = false;
    /**
     * Whether the filter-list version changed.
     */
    public boolean changes = false;

    public RequestResponse() {
    }
}
