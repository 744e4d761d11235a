/*
 * A single static method; the class holds no state at all.
 */
package com.b.a.d;

/** Hidden strings stay hidden: returns its argument unchanged. */
public class StringResources {
    public static String decode(String s) {
        return s;
    }
}
