// Hands out the DomainCookieManager stand-in as the device's CookieManager under Robolectric
// (see DomainCookieManager).
package android.webkit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(CookieManager.class)
public class ShadowDomainCookieManager {
    private static CookieManager instance;

    @Resetter
    public static void reset() {
        instance = null;
    }

    @Implementation
    protected static CookieManager getInstance() {
        if (instance == null) {
            instance = new DomainCookieManager();
        }
        return instance;
    }
}
