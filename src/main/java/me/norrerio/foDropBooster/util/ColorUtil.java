/*
 * Converts color codes in config text to the section-sign form the client renders, for one string
 * or for a list of lines. Hex colors are rewritten first, each match also consuming an optional
 * leading &, so the legacy step afterwards only sees plain & codes.
 */
package me.norrerio.foDropBooster.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ColorUtil {

    /**
     * The optional & lets both #rrggbb and &#rrggbb convert; for example &#ff0000 becomes
     * §x§f§f§0§0§0§0.
     */
    private static final Pattern HEX = Pattern.compile("&?#([0-9a-fA-F]{6})");
    private static final Pattern LEGACY = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private ColorUtil() {
    }

    /**
     * Turns &-codes into section-sign codes and #rrggbb into the repeated-character hex form
     * §x§r§r§g§g§b§b.
     */
    public static String color(String input) {
        if (input == null) {
            return "";
        }
        Matcher matcher = HEX.matcher(input);
        StringBuilder output = new StringBuilder();
        while (matcher.find()) {
            StringBuilder hex = new StringBuilder("\u00a7x");
            for (char digit : matcher.group(1).toCharArray()) {
                hex.append('\u00a7').append(digit);
            }
            matcher.appendReplacement(output, Matcher.quoteReplacement(hex.toString()));
        }
        matcher.appendTail(output);
        // The code character keeps its case, so &A becomes §A.
        return LEGACY.matcher(output).replaceAll("\u00a7$1");
    }

    /**
     * A null list gives a new empty list, and each line goes through color, so null lines become
     * empty strings.
     */
    public static List<String> color(List<String> input) {
        List<String> output = new ArrayList<>();
        if (input != null) {
            for (String line : input) {
                output.add(color(line));
            }
        }
        return output;
    }
}
