package com.lanrorex.firewall.utility;

/**
 * Told whether Cloud.getToken obtained and stored a token.
 */
public interface CloudTokenListener {
    void onFinished(boolean success);
}
