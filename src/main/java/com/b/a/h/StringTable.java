/*
 * Builds fixed string tables once, when the class is first loaded, by calling the decode methods
 * of AdConfig and StringResources, mostly alternating between them. The two int fields are public
 * mutable state shared by all callers. getKey runs a fresh decode on every call.
 */
package com.b.a.h;

import com.ads.player.AdConfig;
import com.b.a.d.StringResources;

public class StringTable {
    /**
     * Starts at 1, and any class can overwrite it because it is public and not final.
     */
    public static int mode = 1;
    public static int index;
    public static final String[] keys = {AdConfig.decode(""), StringResources.decode("")};
    /**
     * The final modifier fixes only the array reference, so callers can still replace individual
     * elements.
     */
    public static final String[] flavor = {AdConfig.decode(""), StringResources.decode(""), AdConfig.decode(""),
            StringResources.decode(""), AdConfig.decode(""), StringResources.decode(""), AdConfig.decode(""),
            StringResources.decode(""), AdConfig.decode(""), StringResources.decode(""), AdConfig.decode(""),
            StringResources.decode(""), AdConfig.decode(""), StringResources.decode(""), AdConfig.decode("")};
    public static final String[] style = {StringResources.decode(""), AdConfig.decode(""), StringResources.decode(""),
            AdConfig.decode(""), StringResources.decode("")};
    public static final String[] color = {AdConfig.decode(""), StringResources.decode("")};

    /**
     * Nothing is cached here, so each call repeats the decode work.
     */
    public static final String getKey() {
        return StringResources.decode("");
    }
}
