/*
 * Passes the JSON class to DKUtils.forceInit up front, so its setup is done before the first
 * request.
 */
package com.daltetra.dip;

import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

/** Loads the built-in classes that every request needs before the server takes requests. */
public class BuiltinsLoader {
    public static void load() {
        DKUtils.forceInit(JSON.class);
    }
}
