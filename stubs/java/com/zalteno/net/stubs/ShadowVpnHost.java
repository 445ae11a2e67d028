package com.zalteno.net.stubs;

import android.net.Network;
import android.net.VpnService;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stands in for Android's VPN service under Robolectric, which has no VPN machinery: socket
 * protection and the underlying networks. VPN consent stays Robolectric's
 * ({@link ShadowVpnService#setPrepareResult}, no consent until it is set to null).
 */
@Implements(VpnService.class)
public class ShadowVpnHost extends ShadowVpnService {
    private Network[] underlyingNetworks;

    /** True for a descriptor that this process has open, as only those can be protected. */
    @Implementation
    protected boolean protect(int socket) {
        return socket >= 0 && new File("/proc/self/fd/" + socket).exists();
    }

    @Implementation
    protected boolean setUnderlyingNetworks(Network[] networks) {
        underlyingNetworks = networks;
        return true;
    }

    /** What the service last set: null means the system's default network. */
    public Network[] getUnderlyingNetworks() {
        return underlyingNetworks;
    }
}
