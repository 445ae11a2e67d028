/*
 * Test driver for MyVpnService under Robolectric, used two ways. MyVpnServiceTest calls its static
 * helpers to fake networks, install packages and deliver intents, and its run test replays a
 * scenario taken from system properties. Transports are looked up by their index in three parallel
 * arrays. Networks are rebuilt from their legacy type wherever needed, so a rebuilt Network equals
 * the registered one.
 */
package com.zalteno.net;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import com.zalteno.net.stubs.ShadowVpnBuilder;
import com.zalteno.net.stubs.ShadowVpnHost;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start: plays Android and the app's UI around MyVpnService.
 *
 * mvn -B test -Dtest=VpnServiceRun -Dsurefire.failIfNoSpecifiedTests=false
 *     -Dsettings=FILE -Dnetworks=wifi,cellular -Dactions=START,NETWORK_SETTINGS_CHANGED,STOP
 *
 * It copies the settings file into the service's files dir as vpn_settings.json, makes the
 * listed transports (wifi, ethernet, cellular) the device's networks, the first one the active
 * network, installs the packages of -Dinstalled=a,b (the device knows only this app otherwise),
 * grants VPN consent, delivers each action (lost:TRANSPORT takes that network away) and
 * prints what the service set up.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceRun {
    /**
     * The three arrays are parallel: index i names the same transport in each. For example, "wifi"
     * at 1 maps to TYPE_WIFI and TRANSPORT_WIFI, so adding a transport means adding to all three.
     */
    private static final List<String> TRANSPORTS = Arrays.asList("cellular", "wifi", "ethernet");
    private static final int[] TYPES = {
        ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET};
    private static final int[] TRANSPORT_IDS = {
        NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI,
        NetworkCapabilities.TRANSPORT_ETHERNET};

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Replaces the device's networks with the given transports; the first is the active one. */
    static void setNetworks(String... transports) {
        ConnectivityManager cm = connectivity();
        // Clearing first makes each call replace the device's networks instead of adding to them.
        shadowOf(cm).clearAllNetworks();
        for (int i = 0; i < transports.length; i++) {
            int index = TRANSPORTS.indexOf(transports[i]);
            if (index < 0) {
                throw new IllegalArgumentException("unknown transport " + transports[i]);
            }
            // Each network is registered as connected, with the legacy type of its transport.
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    TYPES[index], 0, true, NetworkInfo.State.CONNECTED);
            Network network = network(transports[i]);
            shadowOf(cm).addNetwork(network, info);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(TRANSPORT_IDS[index]);
            shadowOf(cm).setNetworkCapabilities(network, caps);
            // Only the first transport becomes the active network.
            if (i == 0) {
                shadowOf(cm).setActiveNetworkInfo(info);
            }
        }
    }

    /** The network of a transport: Robolectric numbers a network by its type. */
    static Network network(String transport) {
        // The id comes from the type, so the Network built here equals the one added in
        // setNetworks. underlyingNetworks and loseNetwork depend on that equality. An unknown
        // transport gives index -1 and throws.
        return ShadowNetwork.newInstance(TYPES[TRANSPORTS.indexOf(transport)]);
    }

    /** The network of a transport goes away, and the registered callbacks hear of it. */
    static void loseNetwork(String transport) {
        Network network = network(transport);
        // Removed before the callbacks run, so a callback that queries connectivity no longer sees
        // it.
        shadowOf(connectivity()).removeNetwork(network);
        for (ConnectivityManager.NetworkCallback callback
                : new ArrayList<>(shadowOf(connectivity()).getNetworkCallbacks())) {
            callback.onLost(network);
        }
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Delivers actions one after another as Android does, then waits for the threads that START runs on. */
    static void deliver(ServiceController<MyVpnService> controller, String... actions) throws InterruptedException {
        // Snapshot of live threads, so that only threads started by these actions are waited on.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        for (String action : actions) {
            // Every command uses flags 0 and start id 1.
            controller.withIntent(new Intent(action)).startCommand(0, 1);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joins only new threads with default "Thread-" names, which is how the threads that
            // START runs on are recognised.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join();
            }
        }
    }

    static List<String> underlyingNetworks(MyVpnService service) {
        Network[] networks = ((ShadowVpnHost) Shadow.extract(service)).getUnderlyingNetworks();
        // Null passes through unchanged, meaning the service set no list, so callers can tell this
        // apart from an empty one.
        if (networks == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (Network network : networks) {
            for (String transport : TRANSPORTS) {
                // A network matches a name by rebuilding that transport's Network and comparing
                // it. Names come out in the network array's order.
                if (network(transport).equals(network)) {
                    names.add(transport);
                }
            }
        }
        return names;
    }

    @Test
    public void run() throws Exception {
        // Robolectric's log goes to standard output next to the printed results.
        ShadowLog.stream = System.out;
        setNetworks(System.getProperty("networks", "wifi").split(","));
        // An unset property splits into one empty string, which is skipped.
        for (String packageName : System.getProperty("installed", "").split(",")) {
            if (!packageName.isEmpty()) {
                install(packageName);
            }
        }
        // Consent is granted before the service is created, so START can establish the tunnel.
        ShadowVpnService.setPrepareResult(null);
        ServiceController<MyVpnService> controller = Robolectric.buildService(MyVpnService.class).create();
        MyVpnService service = controller.get();
        String settings = System.getProperty("settings");
        if (settings != null) {
            Files.copy(Paths.get(settings), new File(service.getFilesDir(), "vpn_settings.json").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // Without an actions property the scenario is START then STOP; "lost:" actions remove a
        // network instead of sending an intent.
        for (String action : System.getProperty("actions", "START,STOP").split(",")) {
            if (action.startsWith("lost:")) {
                loseNetwork(action.substring("lost:".length()));
            } else {
                deliver(controller, action);
            }
            // Null until a service has built a tunnel, so the tunnel details are printed only
            // after one exists.
            ShadowVpnBuilder tunnel = ShadowVpnBuilder.last();
            System.out.println("== after " + action + ": running=" + MyVpnService.isVpnRunning()
                    + " startTime=" + MyVpnService.getVpnStartTime()
                    + " underlyingNetworks=" + underlyingNetworks(service));
            if (tunnel != null) {
                System.out.println("   mtu=" + tunnel.mtu + " addresses=" + tunnel.addresses
                        + "\n   routes=" + tunnel.routes + "\n   dnsServers=" + tunnel.dnsServers
                        + "\n   allowed=" + tunnel.allowedApplications
                        + " disallowed=" + tunnel.disallowedApplications);
            }
        }
    }
}
