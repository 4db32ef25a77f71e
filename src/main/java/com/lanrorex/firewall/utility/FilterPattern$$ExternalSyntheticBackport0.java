package com.lanrorex.firewall.utility;

/**
 * Declares no members, so it holds no state and has no behaviour.
 */
public final class FilterPattern$$ExternalSyntheticBackport0 {}
