/*
 * Holds three values of independent types in final fields and compares them by value, with equals
 * and hashCode delegating to each component. A static helper also reverses a character-wise XOR
 * transform.
 */
package com.b.a.h;

import java.util.Objects;

public class Triple<F, S, T> {
    public final F first;
    public final S second;
    public final T third;

    public Triple(F f, S s, T t) {
        this.first = f;
        this.second = s;
        this.third = t;
    }

    // Walks the string from the end, XOR-ing chars alternately with 0x1f and 0x3e.
    public static String xorDecode(String str) {
        int len = str.length();
        char[] out = new char[len];
        // Pairs are taken from the end, so for length 3 index 2 uses 31, index 1 uses '>', and
        // index 0 uses 31 again.
        for (int i = len - 1; i >= 0; i -= 2) {
            out[i] = (char) (str.charAt(i) ^ 31);
            // With an odd length the loop reaches index 0 alone, and this break avoids reading
            // index -1.
            if (i - 1 < 0) {
                break;
            } else {
                out[i - 1] = (char) (str.charAt(i - 1) ^ '>');
            }
        }
        return new String(out);
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof, so equals returns false for it.
        if (!(o instanceof Triple)) {
            return false;
        }
        Triple<F, S, T> t = (Triple) o;
        return Objects.equals(this.first, t.first) && Objects.equals(this.second, t.second) && Objects.equals(this.third, t.third);
    }

    @Override
    public int hashCode() {
        // Because XOR ignores order, triples whose components are permuted get the same hash.
        return Objects.hashCode(this.first) ^ Objects.hashCode(this.second) ^ Objects.hashCode(this.third);
    }
}
