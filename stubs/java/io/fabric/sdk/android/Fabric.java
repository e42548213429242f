package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/** Stand-in for Fabric (crash reporting, not rebuilt): it keeps the kits it was started with. */
public class Fabric {
    private static Fabric singleton = null;

    private final List<Kit> kits;

    private Fabric(Kit[] kits) {
        this.kits = Arrays.asList(kits);
    }

    public static Fabric with(Context context, Kit... kits) {
        singleton = new Fabric(kits);
        return singleton;
    }

    /** The started kit of that class, null before Fabric.with. */
    public static <T extends Kit> T getKit(Class<T> type) {
        for (int i = 0; singleton != null && i < singleton.kits.size(); i++) {
            if (type.isInstance(singleton.kits.get(i))) {
                return type.cast(singleton.kits.get(i));
            }
        }
        return null;
    }
}
