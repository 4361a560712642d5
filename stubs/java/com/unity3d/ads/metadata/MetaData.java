// Stand-in for com.unity3d.ads.metadata.MetaData of the Unity Ads SDK, which no registry serves.
// This is NOT the real library: it holds only the members UnityAdProvider calls; the values go
// nowhere.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {
    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        return true;
    }

    public void commit() {
    }
}
