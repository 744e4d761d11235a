/*
 * Checks that Triple's equality and hash code depend on all three parts, nulls included, and that
 * xorDecode applied twice returns its input.
 */
package com.b.a.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TripleTest {

    @Test
    public void equalPartsMakeEqualTriples() {
        Triple<String, Integer, Boolean> a = new Triple<>("zone", 7, true);
        assertEquals(a, new Triple<>("zone", 7, true));
        assertEquals(a.hashCode(), new Triple<>("zone", 7, true).hashCode());
        assertNotEquals(a, new Triple<>("zone", 7, false));
        assertNotEquals(a, new Triple<>("zone", 8, true));
        // Nulls in the same places still compare equal, so equals must handle null parts without
        // throwing.
        assertEquals(new Triple<>(null, 7, null), new Triple<>(null, 7, null));
        assertNotEquals(new Triple<>(null, 7, true), a);
    }

    @Test
    public void xorDecodeTwiceGivesBackItsInput() {
        assertNotEquals("abcd", Triple.xorDecode("abcd"));
        // One pass changes the string and a second pass restores it, for both the even length 4
        // and the odd length 5.
        assertEquals("abcd", Triple.xorDecode(Triple.xorDecode("abcd")));
        assertEquals("abcde", Triple.xorDecode(Triple.xorDecode("abcde")));
    }
}
