// Stand-in for com.unity3d.ads.metadata.MetaData of the Unity Ads SDK, which no registry serves.
// This is NOT the real library: it holds only the members UnityAdProvider calls; the values are
// kept but go nowhere.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
    }
}
