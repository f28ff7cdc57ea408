// Stand-in for the crash-reporting kit's initializer: there is nothing to report to here.
package sdk.kit.android.core;

import android.content.Context;

public final class KitInitializer {

    private KitInitializer() {
    }

    public static void init(Context context, Object... kits) {
    }
}
