/*
 * Builds strings from stored literals with character transforms: reverse flips the order, and
 * increase and decrease shift each char code up or down by one. The URL getters apply decrease
 * twice and then reverse; the package-private token getters apply increase twice and then reverse.
 */
package com.lanrorex.firewall.cloud;

public class Auth {

    public static String reverse(String text) {
        return new StringBuilder(text).reverse().toString();
    }

    public static String increase(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            result.append((char) (c + 1));
        }
        return result.toString();
    }

    public static String decrease(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            result.append((char) (c - 1));
        }
        return result.toString();
    }
    
    public static String getFilterUrl() {
        return reverse(decrease(decrease("qhpk/uvuknmeqnd/vgi1krc1oqe0upqkvcxqppk/de0yyy11<urvvj")));
    }

    public static String getTokenUrl() {
        return reverse(decrease(decrease("pgmqv/vgi1krc1oqe0upqkvcxqppk/de0yyy11<urvvj")));
    }

    static String getTokenA() {
        return reverse(increase(increase("gn_qn")));
    }

    static String getTokenB() {
        return reverse(increase(increase("|WJv6(Ou5^H*oI]L")));
    }

    public static String getWhoIsUrl() {
        return reverse(decrease(decrease("ukqjy1krc1oqe0upqkvcxqppk/de0yyy11<urvvj")));
    }
}
