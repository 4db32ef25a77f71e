/*
 * Holds a set of domain rules as a suffix trie read from the top-level label down, and answers
 * whether a host name falls under any rule. The Builder interns each label's text to an integer
 * id, using a hash-to-ids table plus an id-to-text list. It links mutable nodes by those ids, and
 * build() converts them post-order into immutable nodes and hands both interning tables to the
 * trie. matches() normalizes the query with normalizeHost(), walks its labels right to left with
 * LabelScanner, resolves each label to an id and follows the edges, succeeding at the first rule
 * end. Only the rightmost keepSuffixLabels labels of a rule or query are ever used.
 */
package com.lanrorex.firewall.utility;

import android.util.SparseArray;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.net.IDN;
import java.util.Locale;

public final class CompactDomainTrie {

    /**
     * Immutable trie node in one of two shapes: a map from label id to child, or a single keyed
     * child stored inline so a one-child node needs no SparseArray; a node with neither is a leaf.
     */
    private static final class Node {
        final SparseArray<Node> children;
        /**
         * Holds -1 in the map shape; label ids start at 0, so -1 never equals a real id.
         */
        final int singleChildKey;
        final Node singleChild;
        final boolean isRuleEnd;

        Node(SparseArray<Node> children, boolean isRuleEnd) {
            this.children = children;
            this.singleChildKey = -1;
            this.singleChild = null;
            this.isRuleEnd = isRuleEnd;
        }

        Node(int singleChildKey, Node singleChild, boolean isRuleEnd) {
            this.children = null;
            this.singleChildKey = singleChildKey;
            this.singleChild = singleChild;
            this.isRuleEnd = isRuleEnd;
        }
    }

    private final Node root;
    /**
     * Maps the hashSlice value of a label to the ids of every interned label with that hash; more
     * than one id under a hash is a collision, resolved by comparing text.
     */
    private final Int2ObjectOpenHashMap<IntArrayList> hashToIds;
    /**
     * Interned label text indexed by id; a label's id is its position in this list.
     */
    private final ObjectArrayList<String> labelsById;
    /**
     * Depth limit: how many labels, counted from the right, are read for each rule or query.
     */
    private final int KEEP_SUFFIX_LABELS;

    private CompactDomainTrie(Node root,
                              Int2ObjectOpenHashMap<IntArrayList> hashToIds,
                              ObjectArrayList<String> labelsById,
                              int keepSuffixLabels) {
        this.root = root;
        this.hashToIds = hashToIds;
        this.labelsById = labelsById;
        this.KEEP_SUFFIX_LABELS = keepSuffixLabels;
    }

    /**
     * Gives the same value String.hashCode() would for s.substring(start, end) without allocating
     * the substring; builder and lookup both use it, so their hashes agree.
     */
    private static int hashSlice(final String s, final int start, final int end) {
        int h = 0;
        for (int i = start; i < end; i++) {
            h = 31 * h + s.charAt(i);
        }
        return h;
    }

    /**
     * Compares length first, so regionMatches only runs on candidates of equal length.
     */
    private static boolean sliceEqualsLabel(final String s, final int start, final int end, final String label) {
        final int len = end - start;
        return label.length() == len && s.regionMatches(start, label, 0, len);
    }

    // Walks the labels of a host name from right to left (TLD first).
    private static final class LabelScanner {
        final String s;
        int end;
        int curStart, curEnd;

        LabelScanner(String s) {
            this.s = s;
            this.end = s.length();
        }

        /**
         * Moves to the label left of the previous one and leaves its bounds in curStart/curEnd.
         * For "ads.example.com" successive calls give com (12..15), example (4..11) and ads
         * (0..3), then false once end is -1. end is left on the dot, so a leading dot stops the
         * scan at end 0 and its empty label is never returned.
         */
        boolean next() {
            if (end <= 0) {
                return false;
            }
            int i = end - 1;
            while (i >= 0 && s.charAt(i) != '.') {
                i--;
            }
            curStart = i + 1;
            curEnd = end;
            end = i;
            return true;
        }
    }

    public boolean matches(String hostnameRaw) {
        if (hostnameRaw == null || hostnameRaw.isEmpty()) {
            return false;
        }
        final String host = normalizeHost(hostnameRaw);
        if (host == null || host.isEmpty()) {
            return false;
        }

        final LabelScanner scanner = new LabelScanner(host);

        Node currentNode = this.root;
        int labelsProcessed = 0;

        while (scanner.next()) {
            // Labels past the depth limit are ignored; the node reached so far decides the result.
            if (labelsProcessed++ >= KEEP_SUFFIX_LABELS) {
                break;
            }

            final int currentHash = hashSlice(scanner.s, scanner.curStart, scanner.curEnd);
            // A label absent from the interning table occurs in no rule, so no path can continue.
            IntArrayList ids = hashToIds.get(currentHash);
            if (ids == null) {
                return false;
            }

            int currentId = -1;
            for (int i = 0, n = ids.size(); i < n; i++) {
                int id = ids.getInt(i);
                if (sliceEqualsLabel(scanner.s, scanner.curStart, scanner.curEnd, labelsById.get(id))) {
                    currentId = id;
                    break;
                }
            }
            if (currentId == -1) {
                return false;
            }

            // Follows the edge whichever shape the node has; a leaf or a missing edge ends the
            // search with no match.
            if (currentNode.singleChild != null) {
                if (currentNode.singleChildKey == currentId) {
                    currentNode = currentNode.singleChild;
                } else {
                    return false;
                }
            } else if (currentNode.children != null) {
                Node next = currentNode.children.get(currentId);
                if (next != null) {
                    currentNode = next;
                } else {
                    return false;
                }
            } else {
                return false;
            }

            // A rule covers its whole subtree, so meeting a rule end on the way down is enough:
            // with the rule example.com, the query ads.example.com returns true here after its
            // second label.
            if (currentNode.isRuleEnd) {
                return true;
            }
        }

        // Every node reached was already checked in the loop; this is reached when the query runs
        // out of labels or hits the limit before a rule end, e.g. the query com against the rule
        // example.com.
        return currentNode != null && currentNode.isRuleEnd;
    }

    /**
     * Empties the interning tables, then walks the trie with an explicit stack and clears every
     * map node's children; single-child links are final and stay. Afterwards no label resolves to
     * an id, so matches() returns false for every host.
     */
    public void freeResources() {
        if (hashToIds != null) {
            hashToIds.clear();
            hashToIds.trim();
        }
        if (labelsById != null) {
            labelsById.clear();
            labelsById.trim();
        }

        if (this.root != null) {
            final java.util.ArrayDeque<Node> stack = new java.util.ArrayDeque<>();
            stack.push(this.root);

            while (!stack.isEmpty()) {
                Node n = stack.pop();
                if (n == null) {
                    continue;
                }

                if (n.singleChild != null) {
                    stack.push(n.singleChild);
                } else if (n.children != null) {
                    for (int i = 0, size = n.children.size(); i < size; i++) {
                        Node child = n.children.valueAt(i);
                        if (child != null) {
                            stack.push(child);
                        }
                    }
                    n.children.clear();
                }
            }
        }
    }

    /**
     * Reduces a URL or host string to a lowercase ASCII host name, or returns null when the input
     * is blank, an IP literal, or fails IDN conversion.
     */
    public static String normalizeHost(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim();
        if (s.isEmpty()) {
            return null;
        }

        // With a scheme, only the authority between "://" and the next slash is kept; without one,
        // the whole string is taken as the authority.
        int schemeIdx = s.indexOf("://");
        if (schemeIdx >= 0) {
            int start = schemeIdx + 3;
            int slash = s.indexOf('/', start);
            if (slash >= 0) {
                s = s.substring(start, slash);
            } else {
                s = s.substring(start);
            }
        }

        // Bracketed text is an IPv6 literal.
        if (s.startsWith("[")) {
            return null;
        }

        int firstColon = s.indexOf(':');
        int lastColon = s.lastIndexOf(':');
        // Two or more colons outside brackets mean a bare IPv6 address rather than host:port.
        if (firstColon != -1 && firstColon != lastColon) {
            return null;
        }

        // A single colon separates a port, which is dropped: example.com:443 becomes example.com.
        if (firstColon != -1) {
            s = s.substring(0, firstColon);
        }

        // Trailing dots of a fully qualified name are stripped, so "example.com." and
        // "example.com" give the same labels.
        while (!s.isEmpty() && s.charAt(s.length() - 1) == '.') {
            s = s.substring(0, s.length() - 1);
        }

        if (s.isEmpty()) {
            return null;
        }

        // Plain IPv4 literals are not host names.
        final int len = s.length();
        boolean looksIpv4 = true;
        int dots = 0;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '.') {
                dots++;
                if (dots > 3) {
                    looksIpv4 = false;
                    break;
                }
            } else if (!Character.isDigit(c)) {
                looksIpv4 = false;
                break;
            }
        }

        if (looksIpv4 && dots == 3 && len >= 7 && len <= 15) {
            return null;
        }

        // Pure ASCII needs only lowercasing. Any char above 127 goes through IDN.toASCII with STD3
        // rules, and a conversion failure yields null, so such a host is neither stored nor
        // matched.
        boolean needsIdna = false;
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) > 127) {
                needsIdna = true;
                break;
            }
        }
        if (!needsIdna) {
            return s.toLowerCase(Locale.ROOT);
        }

        try {
            return IDN.toASCII(s, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Single-use builder: rules go into a mutable trie, then build() converts it once and hands
     * its interning tables to the trie.
     */
    public static final class Builder {
        private static final class MNode {
            /**
             * Stays null until the first child is added, and is reset to null when the node
             * becomes a rule end.
             */
            SparseArray<MNode> children = null;
            boolean isRuleEnd = false;
        }

        private final MNode root = new MNode();
        private final Int2ObjectOpenHashMap<IntArrayList> hashToIds;
        private final ObjectArrayList<String> labelsById;
        private final int KEEP_SUFFIX_LABELS;

        /**
         * Set by build(); a second build() throws, because the tables now belong to the built trie
         * and the mutable nodes have been cleared.
         */
        private boolean isBuilt = false;

        /**
         * keepSuffixLabels must be positive, or no label could be stored; expectedUnique presizes
         * both tables, with a floor of 16.
         */
        public Builder(int keepSuffixLabels, int expectedUnique) {
            if (keepSuffixLabels <= 0) {
                throw new IllegalArgumentException("keepSuffixLabels>0");
            }

            this.KEEP_SUFFIX_LABELS = keepSuffixLabels;
            this.hashToIds = new Int2ObjectOpenHashMap<>(Math.max(16, expectedUnique));
            this.labelsById = new ObjectArrayList<>(Math.max(16, expectedUnique));
        }

        public Builder() {
            this(4, 65_536);
        }

        /**
         * Returns the existing id for the label text, or interns it under the next sequential id.
         * The first distinct label gets 0 and the second gets 1; a later label whose hash equals
         * that of label 0 is appended to that hash's id list.
         */
        private int getLabelId(String s, int start, int end) {
            int h = hashSlice(s, start, end);
            IntArrayList ids = hashToIds.get(h);
            if (ids != null) {
                for (int i = 0, n = ids.size(); i < n; i++) {
                    int id = ids.getInt(i);
                    if (sliceEqualsLabel(s, start, end, labelsById.get(id))) {
                        return id;
                    }
                }
            } else {
                ids = new IntArrayList(1);
                hashToIds.put(h, ids);
            }

            int newId = labelsById.size();
            labelsById.add(s.substring(start, end));
            ids.add(newId);
            return newId;
        }

        /**
         * Adds a rule that matches the domain and all its subdomains. Returns false only for null
         * input or input that normalizes to nothing; input already covered by a broader rule
         * returns true with no change.
         */
        public boolean insertRule(String domainRaw) {
            if (domainRaw == null) {
                return false;
            }
            String host = normalizeHost(domainRaw);
            if (host == null || host.isEmpty()) {
                return false;
            }

            final LabelScanner scanner = new LabelScanner(host);

            MNode currentNode = this.root;
            int labelsProcessed = 0;

            while (scanner.next()) {
                // A broader rule already covers this domain.
                if (currentNode.isRuleEnd) {
                    return true;
                }

                // A rule longer than the limit is cut to its rightmost labels: with the default 4,
                // a.b.c.d.e.com is stored as c.d.e.com and so covers every host under that.
                if (labelsProcessed++ >= KEEP_SUFFIX_LABELS) {
                    break;
                }

                final int currentId = getLabelId(host, scanner.curStart, scanner.curEnd);
                if (currentNode.children == null) {
                    currentNode.children = new SparseArray<>();
                }
                MNode nextNode = currentNode.children.get(currentId);
                if (nextNode == null) {
                    nextNode = new MNode();
                    currentNode.children.put(currentId, nextNode);
                }
                currentNode = nextNode;
            }

            // Marking the end and dropping the children prunes narrower rules stored earlier below
            // this node, since this rule now covers them.
            currentNode.isRuleEnd = true;
            currentNode.children = null;
            return true;
        }

        public CompactDomainTrie build() {
            if (isBuilt) {
                throw new IllegalStateException("Builder has already been used.");
            }
            isBuilt = true;

            // Shrinks the tables to their final size before they are shared with the trie.
            hashToIds.trim();
            labelsById.trim();

            Node compactRoot = buildNode(this.root);
            clearMNode(this.root);
            return new CompactDomainTrie(compactRoot, hashToIds, labelsById, KEEP_SUFFIX_LABELS);
        }

        /**
         * Recursively drops children and resets flags; the recursion depth is bounded by the label
         * limit, because insertRule never creates deeper nodes.
         */
        private void clearMNode(MNode node) {
            if (node == null) {
                return;
            }

            if (node.children != null) {
                for (int i = 0, size = node.children.size(); i < size; i++) {
                    clearMNode(node.children.valueAt(i));
                }
                node.children.clear();
                node.children = null;
            }
            node.isRuleEnd = false;
        }

        // Iterative post-order conversion of the mutable trie into compact nodes.
        private Node buildNode(MNode rootNode) {
            if (rootNode == null) {
                return null;
            }

            // Four parallel stacks, one entry per node on the current path: the mutable node, the
            // compact child map being filled for it, the label id of the edge from its parent, and
            // the index of its next unvisited child.
            java.util.ArrayList<MNode> stack = new java.util.ArrayList<>();
            java.util.ArrayList<SparseArray<Node>> buildStack = new java.util.ArrayList<>();
            java.util.ArrayList<Integer> keyStack = new java.util.ArrayList<>();
            java.util.ArrayList<Integer> childIterStack = new java.util.ArrayList<>();

            stack.add(rootNode);
            buildStack.add(null);
            // The root has no incoming edge, so its key is a placeholder -1 that is never stored.
            keyStack.add(-1);
            childIterStack.add(0);

            while (!stack.isEmpty()) {
                int idx = stack.size() - 1;
                MNode currentMutable = stack.get(idx);
                int childIdx = childIterStack.get(idx);

                // Descends into the next unvisited child; the parent's index is advanced first so
                // it resumes at the following child.
                if (currentMutable.children != null && childIdx < currentMutable.children.size()) {
                    int key = currentMutable.children.keyAt(childIdx);
                    MNode child = currentMutable.children.valueAt(childIdx);

                    childIterStack.set(idx, childIdx + 1);

                    stack.add(child);
                    buildStack.add(null);
                    keyStack.add(key);
                    childIterStack.add(0);
                } else {
                    // All children are done and have already been put into this entry's map by the
                    // code below.
                    SparseArray<Node> childrenMap = buildStack.get(idx);

                    if (childrenMap == null && currentMutable.children != null) {
                        childrenMap = new SparseArray<>(currentMutable.children.size());
                    }

                    Node compactNode;
                    // A non-terminal node with exactly one child takes the inline single-child
                    // shape; every other node, including a leaf whose map stays null, keeps the
                    // map shape.
                    if (childrenMap != null && childrenMap.size() == 1 && !currentMutable.isRuleEnd) {
                        int key = childrenMap.keyAt(0);
                        Node singleChild = childrenMap.valueAt(0);
                        childrenMap.clear();
                        compactNode = new Node(key, singleChild, currentMutable.isRuleEnd);
                    } else {
                        compactNode = new Node(childrenMap, currentMutable.isRuleEnd);
                    }

                    // The mutable node is emptied as soon as it is converted, so the old tree's
                    // memory is released while the new one grows.
                    if (currentMutable.children != null) {
                        currentMutable.children.clear();
                        currentMutable.children = null;
                    }
                    currentMutable.isRuleEnd = false;

                    stack.remove(idx);
                    buildStack.remove(idx);
                    int nodeKey = keyStack.remove(idx);
                    childIterStack.remove(idx);

                    // Popping the root means the whole tree has been converted.
                    if (stack.isEmpty()) {
                        return compactNode;
                    }

                    int parentIdx = buildStack.size() - 1;
                    SparseArray<Node> parentBuildMap = buildStack.get(parentIdx);
                    // The first finished child creates the parent's map, sized to the parent's
                    // child count.
                    if (parentBuildMap == null) {
                        MNode parentMutable = stack.get(parentIdx);
                        parentBuildMap = new SparseArray<>(parentMutable.children != null ? parentMutable.children.size() : 4);
                        buildStack.set(parentIdx, parentBuildMap);
                    }

                    parentBuildMap.put(nodeKey, compactNode);
                }
            }

            return null;
        }

        /**
         * True once any rule has been accepted, since each accepted rule interns at least its
         * top-level label.
         */
        public boolean hasData() {
            return !labelsById.isEmpty();
        }
    }

    private void printNode(Node node, int depth, String edgeLabel) { }

    public void printTrie() { }
}
