/*
 * Wraps one mutable map and hands it out directly, so callers fill or clear it in place.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class Cache {
    private final Map<String, Object> storage = new HashMap<String, Object>();

    public Map<String, Object> getStorage() {
        return storage;
    }
}
