package com.zalteno.net.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for Android's VPN service under Robolectric, which has no VPN machinery: the
 * builder of a tunnel. It keeps what the service set, for the start and the tests to read;
 * checks packages and the allowed/disallowed choice as Android does; and establishes a
 * stand-in TUN interface, a file in the cache dir, once the user has consented.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static ShadowVpnBuilder last;

    @RealObject private VpnService.Builder realBuilder;
    private VpnService service;

    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public ParcelFileDescriptor tun;

    /** The builder that a service most recently configured. */
    public static ShadowVpnBuilder last() {
        return last;
    }

    @Implementation
    protected void __constructor__(VpnService service) {
        this.service = service;
        last = this;
    }

    private VpnService.Builder kept(List<String> list, String value) {
        list.add(value);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return kept(addresses, address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return kept(routes, address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return kept(dnsServers, address);
    }

    /** As on Android: a package must be known, and allowed and disallowed do not mix. */
    private VpnService.Builder application(List<String> list, List<String> otherList, String otherCall,
            String packageName) throws PackageManager.NameNotFoundException {
        if (!otherList.isEmpty()) {
            throw new UnsupportedOperationException(otherCall + " already called");
        }
        service.getPackageManager().getApplicationInfo(packageName, 0);
        return kept(list, packageName);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        return application(allowedApplications, disallowedApplications, "addDisallowedApplication", packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        return application(disallowedApplications, allowedApplications, "addAllowedApplication", packageName);
    }

    /** Null while VpnService.prepare asks for consent, as on Android. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(service) != null) {
            return null;
        }
        try {
            tun = ParcelFileDescriptor.open(new File(service.getCacheDir(), "tun0"),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
            return tun;
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
