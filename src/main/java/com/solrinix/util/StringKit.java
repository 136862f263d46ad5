/*
 * Tests text with Integer.decode, which also accepts a sign and the 0x, # and leading-zero octal
 * forms. A null text throws NullPointerException, which is not caught.
 */
package com.solrinix.util;

/**
 * 字符串工具。
 */
public class StringKit {

    /**
     * 文本不是Integer.decode可读的整数时返回true，如 "10*2"、"1.5"。
     */
    public static boolean notNumber(String text) {
        try {
            Integer.decode(text);
            return false;
        } catch (NumberFormatException ex) {
            return true;
        }
    }
}
