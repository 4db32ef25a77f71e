/*
 * Tests a destination, given as a domain and/or an IP address string, against one filter list
 * identified by an integer id. The list's entries are split across four optional matchers: a
 * domain suffix trie, a set of IPv4 addresses as ints, a set of exact strings, and one regular
 * expression built from all regex entries. contains() tries them in that order and stops at the
 * first hit. Equality and hashing use the id alone, and clear() releases the contents but keeps
 * the id.
 */
package com.lanrorex.firewall.utility;

import com.lanrorex.firewall.Utility;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Objects;
import java.util.regex.Pattern;

public final class FilterPattern {

    private final int id;
    private final IntOpenHashSet ipSet;
    private final ObjectOpenHashSet<String> exactSet;
    private CompactDomainTrie trie;
    private Pattern pattern;

    public FilterPattern(int id, CompactDomainTrie trie, IntOpenHashSet ipSet, ObjectOpenHashSet<String> regex, ObjectOpenHashSet<String> exactSet) {
        this.id = id;
        this.trie = trie;
        this.ipSet = ipSet;
        // The entries are OR-ed into one pattern; a malformed entry makes compile throw, and an
        // empty set yields a pattern that matches only the empty string.
        this.pattern = regex == null ? null : Pattern.compile(String.join("|", regex));
        this.exactSet = exactSet;
    }

    public FilterPattern(int id) {
        this.id = id;
        this.trie = null;
        this.ipSet = null;
        this.pattern = null;
        this.exactSet = null;
    }

    public int getId() {
        return id;
    }

    public boolean contains(final String destinationDomain, final String destinationIpAddress) {
        if (destinationDomain != null && this.trie != null && this.trie.matches(destinationDomain)) {
            return true;
        }

        if (this.ipSet != null && destinationIpAddress != null) {
            final int ip = Utility.IpUtils.ipv4ToInt(destinationIpAddress);
            if (ip != -1 && this.ipSet.contains(ip)) {
                return true;
            }
        }

        if (this.exactSet != null) {
            // Unlike the trie, which normalizes its input, this compares the raw strings, so case
            // and ports must already agree.
            if (destinationDomain != null && this.exactSet.contains(destinationDomain)) {
                return true;
            }
            if (destinationIpAddress != null && this.exactSet.contains(destinationIpAddress)) {
                return true;
            }
        }

        if (this.pattern != null) {
            // matches() needs the whole input to fit one alternative, not just a substring of it.
            if (destinationDomain != null && this.pattern.matcher(destinationDomain).matches()) {
                return true;
            }
            if (destinationIpAddress != null && this.pattern.matcher(destinationIpAddress).matches()) {
                return true;
            }
        }

        return false;
    }

    public void clear() {
        if (this.trie != null) {
            this.trie.freeResources();
        }
        this.trie = null;

        // The sets are final, so they are emptied rather than dropped; afterwards contains() finds
        // nothing.
        if (this.ipSet != null) {
            this.ipSet.clear();
            this.ipSet.trim();
        }

        if (this.exactSet != null) {
            this.exactSet.clear();
            this.exactSet.trim();
        }

        this.pattern = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FilterPattern filterPattern = (FilterPattern) o;
        return Objects.equals(this.id, filterPattern.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id);
    }
}
