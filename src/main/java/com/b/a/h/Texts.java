/*
 * One static method and no state, so no instance is needed.
 */
package com.b.a.h;

/** Hidden strings stay hidden: returns its argument unchanged. */
public class Texts {
    public static String decode(String s) {
        return s;
    }
}
