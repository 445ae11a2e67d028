package com.zalteno.net;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyVpnService extends VpnService {
    private static final String TAG = "WWW_Service";
    private static final String CHANNEL_ID = "www_channel";
    private static final int NOTIFICATION_ID = 1001;
    
    /**
     * Non-null only between a successful establish and the next close; isVpnRunning reads it, and
     * the finally block of startVpn uses null to decide whether to undo the wake lock and
     * foreground state.
     */
    private ParcelFileDescriptor vpnInterface = null;
    /**
     * Acquired by startVpn without a timeout and released only by stopVpn or by a start that ended
     * without a tunnel.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Overwritten by calculateOptimalMtu on each start, so the value given to setMtu and to
     * notifyVpnStarted is the same; 1360 matches that method's fallback.
     */
    private int currentMtu = 1360;
    /**
     * At most one callback is registered at a time: registerNetworkCallback unregisters the
     * previous one first, and stopVpn unregisters it before closing the tunnel.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * Set by stopVpn and cleared by each START: a start that runs after a STOP sets up no tunnel,
     * and one that the routing stopped does not start the engine.
     */
    private volatile boolean stopRequested = false;
    /**
     * Set in onCreate; the static helpers below return early, return false or skip file logging
     * while it is null.
     */
    private static MyVpnService instance = null;
    /**
     * Wall-clock milliseconds taken just after establish succeeds; stopVpn resets it to 0, so 0
     * means no tunnel has been started.
     */
    private static long vpnStartTime = 0;

    static {
        // Runs once when the class loads, before any of the native methods declared below can be
        // called.
        System.loadLibrary("www");
    }

    public static class IpSubnet {
        public final long address;
        public final int prefix;

        public IpSubnet(long address, int prefix) {
            this.prefix = prefix;
            long mask;
            if (prefix == 0) {
                mask = 0L;
            } else {
                // For prefix 24: 0xFFFFFFFF shifted left by 8 is 0xFFFFFFFF00, and the final mask
                // keeps the low 32 bits, giving 0xFFFFFF00.
                mask = (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
            }
            this.address = address & mask;
        }

        public static IpSubnet parse(String cidrOrIp) {
            String[] parts = cidrOrIp.trim().split("/");
            int prefix = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 32;
            return new IpSubnet(ipToLong(parts[0]), prefix);
        }

        public static long ipToLong(String ip) {
            String[] octets = ip.trim().split("\\.");
            if (octets.length != 4) return 0L;
            try {
                long b0 = Long.parseLong(octets[0]);
                long b1 = Long.parseLong(octets[1]);
                long b2 = Long.parseLong(octets[2]);
                long b3 = Long.parseLong(octets[3]);
                return ((b0 & 0xFFL) << 24) | ((b1 & 0xFFL) << 16) | ((b2 & 0xFFL) << 8) | (b3 & 0xFFL);
            } catch (Exception e) {
                return 0L;
            }
        }

        public static String longToIp(long addr) {
            long b0 = (addr >> 24) & 0xFFL;
            long b1 = (addr >> 16) & 0xFFL;
            long b2 = (addr >> 8) & 0xFFL;
            long b3 = addr & 0xFFL;
            return b0 + "." + b1 + "." + b2 + "." + b3;
        }

        public boolean contains(IpSubnet other) {
            if (other.prefix < this.prefix) return false;
            long mask;
            if (this.prefix == 0) {
                mask = 0L;
            } else {
                mask = (0xFFFFFFFFL << (32 - this.prefix)) & 0xFFFFFFFFL;
            }
            return (other.address & mask) == this.address;
        }
    }
    
    /**
     * True only while a service instance exists and it holds an established interface.
     */
    public static boolean isVpnRunning() {
        return instance != null && instance.vpnInterface != null;
    }

    public static long getVpnStartTime() {
        return vpnStartTime;
    }

    /**
     * With an instance, appends a timestamped line to service_log.txt in the external cache dir. A
     * file over 2*1024*1024 = 2,097,152 bytes is deleted first, so the log starts over instead of
     * growing. Every message also goes to logcat. File errors are swallowed so that logging cannot
     * abort the caller.
     */
    public static void writeLog(String message) {
        if (instance != null) {
            try {
                File logFile = new File(instance.getExternalCacheDir(), "service_log.txt");
                if (logFile.exists() && logFile.length() > 2 * 1024 * 1024) {
                    logFile.delete();
                }
                FileWriter fw = new FileWriter(logFile, true);
                fw.write(new Date() + " : " + message + "\n");
                fw.close();
            } catch (Exception e) {
                // Ignore logging errors
            }
        }
        Log.i(TAG, message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishing the instance here lets protectSocket, writeLog and applyNetworkRouting reach
        // the running service from static calls.
        instance = this;
    }

    public static MyVpnService getInstance() {
        return instance;
    }

    /**
     * notifyVpnStarted receives the tunnel descriptor and MTU after establish; notifyVpnStopped is
     * sent from stopVpn; notifyVpnFailed carries the error text when establish returns null or
     * setup throws.
     */
    private native void notifyVpnStarted(int fd, int mtu);
    private native void notifyVpnStopped();
    private native void notifyVpnFailed(String error);

    /**
     * Static entry point that excludes a socket descriptor from the tunnel through
     * VpnService.protect; with no instance it returns false without protecting anything.
     */
    public static boolean protectSocket(int fd) {
        if (instance != null) {
            boolean result = instance.protect(fd);
            writeLog("protectSocket(" + fd + ") = " + result);
            return result;
        } else {
            Log.e(TAG, "protectSocket(" + fd + ") failed: instance is null");
            return false;
        }
    }

    /**
     * Settings come from the files dir, else the cache dir; a missing or unparsable file leaves
     * both flags true. Every network the system knows is scanned, not only the default one, and a
     * network counts as Wi-Fi or mobile by its transport.
     */
    public boolean isCurrentNetworkAllowed() {
        boolean allowWifi = true;
        boolean allowMobile = true;
        try {
            File settingsFile = new File(getFilesDir(), "vpn_settings.json");
            if (!settingsFile.exists()) {
                settingsFile = new File(getCacheDir(), "vpn_settings.json");
            }
            if (settingsFile.exists()) {
                String content = readTextFile(settingsFile);
                JSONObject root = new JSONObject(content);
                allowWifi = root.optBoolean("allow_wifi", true);
                allowMobile = root.optBoolean("allow_mobile", true);
            }
        } catch (Exception e) {
            // Use default true
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no ConnectivityManager, and on any exception below, the network is treated as
            // allowed.
            if (cm == null) return true;
            
            boolean isWifi = false;
            boolean isMobile = false;
            Network[] networks = cm.getAllNetworks();
            for (Network network : networks) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                if (nc != null) {
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        isWifi = true;
                    }
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        isMobile = true;
                    }
                }
            }

            // An available network of an allowed type is allowed; with no Wi-Fi or mobile network,
            // it is allowed as long as at least one type is enabled.
            if (allowWifi && isWifi) return true;
            if (allowMobile && isMobile) return true;
            
            // Example: allow_wifi false, allow_mobile true and only Wi-Fi present. isWifi is true,
            // both checks above fail and this branch is skipped, so the result is false and
            // applyNetworkRouting stops the VPN.
            if (!isWifi && !isMobile) {
                return allowWifi || allowMobile;
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Nothing is torn down here: the tunnel, wake lock and callback stay as they were.
        Log.i(TAG, "App UI swiped from Recents list. VPN daemon continues running 24/7 in background process!");
        // Re-post the foreground notification so the service stays in the foreground
        startForegroundServiceNotification();
    }

    /**
     * START posts the foreground notification before the slow setup runs on its own thread.
     * startVpn and stopVpn hold the service's lock, so starts follow one another and a STOP waits
     * for a start that is setting up. START_STICKY can restart the service with a null intent, and
     * that case does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("START".equals(action)) {
                startForegroundServiceNotification();
                // Cleared before the thread starts, so a STOP handled earlier does not cancel this
                // newer start.
                stopRequested = false;
                new Thread(this::startVpn).start();
            } else if ("STOP".equals(action)) {
                stopVpn();
            } else if ("NETWORK_SETTINGS_CHANGED".equals(action)) {
                // Runs on the calling thread and may stop the VPN if the new settings forbid the
                // present network.
                applyNetworkRouting();
            }
        }
        return START_STICKY;
    }

    private synchronized void startVpn() {
        // A STOP that arrived between the START and this thread taking the lock wins, and no
        // tunnel is built.
        if (stopRequested) return;
        Log.i(TAG, "Establishing VPN Tunnel...");
        
        // Closing the earlier descriptor first means a repeated START replaces the tunnel instead
        // of keeping two open.
        if (vpnInterface != null) {
            Log.w(TAG, "Closing previous stale VPN interface before establishing new tunnel...");
            try {
                vpnInterface.close();
            } catch (Exception e) {}
            vpnInterface = null;
        }

        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The lock is created only when none is held, so repeated starts do not stack wake
            // locks.
            if (powerManager != null && (wakeLock == null || !wakeLock.isHeld())) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WWW_VPN:BackgroundLock");
                wakeLock.acquire();
                Log.i(TAG, "Acquired PARTIAL_WAKE_LOCK for 24/7 background CPU connection");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to acquire wake lock: " + e.getMessage());
        }

        // The lookup order is the files dir, then the cache dir, then a path relative to the
        // process working directory. If none exists, the defaults below apply: no split tunneling,
        // no custom DNS and no bypass list.
        try {
            File jsonFile = new File(getFilesDir(), "vpn_settings.json");
            if (!jsonFile.exists()) {
                jsonFile = new File(getCacheDir(), "vpn_settings.json");
            }
            if (!jsonFile.exists()) {
                jsonFile = new File("vpn_settings.json");
            }
            
            boolean enableSplitTunneling = false;
            String splitMode = "selectedOnly"; // "selectedOnly" or "excludeSelected"
            List<String> splitApps = new ArrayList<>();
            String customDns = "";
            String secondaryDns = "";
            String bypassDomainsString = "";

            if (jsonFile.exists()) {
                try {
                    String content = readTextFile(jsonFile);
                    JSONObject root = new JSONObject(content);
                    // If parsing fails part way, the catch below keeps every value read before the
                    // failure and the rest keep their defaults.
                    enableSplitTunneling = root.optBoolean("enable_split_tunneling", false);
                    splitMode = root.optString("split_mode", "selectedOnly");
                    customDns = root.optString("dns_server", "").trim();
                    secondaryDns = root.optString("dns_server_secondary", "").trim();
                    bypassDomainsString = root.optString("bypass_domains", "").trim();
                    
                    writeLog("Loaded VPN settings: enable_split_tunneling = " + enableSplitTunneling +
                             ", splitMode = " + splitMode + ", customDns = " + customDns +
                             ", bypassDomains = " + bypassDomainsString);
                    writeLog("RAW vpn_settings.json content: " + content);


                    // Each rule takes its package from package_name, else name. is_enabled
                    // defaults to true. Blank names and this app's own package are skipped, so the
                    // rules never put this app in the allowed or disallowed list.
                    if (enableSplitTunneling) {
                        JSONArray apps = root.optJSONArray("app_rules");
                        if (apps != null) {
                            for (int i = 0; i < apps.length(); i++) {
                                JSONObject app = apps.optJSONObject(i);
                                if (app != null) {
                                    String pkgName = app.optString("package_name", app.optString("name", ""));
                                    boolean isEnabled = app.optBoolean("is_enabled", true);
                                    if (isEnabled && pkgName != null && !pkgName.trim().isEmpty()) {
                                        // Do not add our own package
                                        if (!pkgName.equals(getPackageName())) {
                                            splitApps.add(pkgName.trim());
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    writeLog("Failed to parse vpn_settings.json for split tunneling: " + e.getMessage());
                }
            }

            // Calculate optimal MTU
            currentMtu = calculateOptimalMtu();
            writeLog("Starting VPN session with optimal MTU: " + currentMtu);

            // Parse bypass domains/IPs into bypass routes
            List<IpSubnet> bypassIpSubnets = new ArrayList<>();
            if (!bypassDomainsString.isEmpty()) {
                writeLog("Processing bypass domains/IPs: " + bypassDomainsString);
                String[] parts = bypassDomainsString.split("[,;\\s]+");
                for (String part : parts) {
                    part = part.trim();
                    if (part.isEmpty()) continue;
                    
                    // Check if it's an IP or CIDR
                    boolean isIp = part.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+(/\\d+)?$");
                    if (isIp) {
                        try {
                            IpSubnet sub = IpSubnet.parse(part);
                            bypassIpSubnets.add(sub);
                            writeLog("Added direct bypass IP route: " + part);
                        } catch (Exception e) {}
                    } else {
                        // Resolve domain names
                        try {
                            // Blocking lookup, made before the new tunnel exists. Only IPv4
                            // answers are kept, each as a /32, and a failed lookup only logs a
                            // warning and skips the token.
                            InetAddress[] addresses = InetAddress.getAllByName(part);
                            for (InetAddress addr : addresses) {
                                if (addr instanceof Inet4Address) {
                                    String ip = addr.getHostAddress();
                                    bypassIpSubnets.add(IpSubnet.parse(ip + "/32"));
                                    writeLog("Resolved bypass domain '" + part + "' -> " + ip + " (direct access outside VPN)");
                                }
                            }
                        } catch (Exception e) {
                            writeLog("Warning: Could not resolve bypass domain '" + part + "': " + e.getMessage());
                        }
                    }
                }
            }

            VpnService.Builder builder = new VpnService.Builder();
            builder.setSession("WWW Session")
                   .setMtu(currentMtu)
                   .addAddress("172.19.0.1", 24);
                   
            // With no bypass entries a single default route sends all IPv4 traffic into the
            // tunnel.
            if (bypassIpSubnets.isEmpty()) {
                builder.addRoute("0.0.0.0", 0);
            } else {
                List<IpSubnet> excludedRoutes = calculateExcludedRoutes(bypassIpSubnets);
                writeLog("Configuring " + excludedRoutes.size() + " routing rules to exclude " + bypassIpSubnets.size() + " target IPs from VPN tunnel (direct route)");
                for (IpSubnet sub : excludedRoutes) {
                    try {
                        builder.addRoute(IpSubnet.longToIp(sub.address), sub.prefix);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to add route: " + sub.address + "/" + sub.prefix + ": " + e.getMessage());
                    }
                }
            }


            // Split tunneling applies only when it is enabled and at least one package survived
            // the filtering; otherwise the standard branch runs.
            if (enableSplitTunneling && !splitApps.isEmpty()) {
                // Any split_mode other than exactly "excludeSelected" is handled as selectedOnly.
                if ("excludeSelected".equals(splitMode)) {
                    // Exclude Selected Mode: Selected apps BYPASS VPN (direct connection)
                    for (String pkg : splitApps) {
                        try {
                            // The builder throws for a package that is not installed; catching per
                            // package keeps one bad name from aborting setup.
                            builder.addDisallowedApplication(pkg);
                            writeLog("Split tunneling (Disallowed mode): bypassing VPN for app: " + pkg);
                        } catch (Exception e) {
                            writeLog("Failed to add disallowed application: " + pkg + ", " + e.getMessage());
                        }
                    }
                    // Keep this app's own traffic outside the tunnel as well
                    try {
                        builder.addDisallowedApplication(getPackageName());
                    } catch (Exception e) {}

                    writeLog("Split tunneling active: bypassing " + splitApps.size() + " applications.");
                    // Both split modes add only the gateway and the configured servers, without
                    // the public fallbacks used in standard mode.
                    builder.addDnsServer("172.19.0.2");
                    if (!customDns.isEmpty()) builder.addDnsServer(customDns);
                    if (!secondaryDns.isEmpty()) builder.addDnsServer(secondaryDns);
                    writeLog("DNS configured: 172.19.0.2 (Split tunneling active: routing " + splitApps.size() + " applications).");
                } else {
                    // Use Only Selected Mode: Selected apps route through VPN tunnel (Allowed), others bypass
                    for (String pkg : splitApps) {
                        try {
                            // Each mode calls only one of addAllowedApplication or
                            // addDisallowedApplication, because VpnService.Builder rejects mixing
                            // them. In this mode this app is not in the allowed list, so its own
                            // traffic stays outside the tunnel.
                            builder.addAllowedApplication(pkg);
                            writeLog("Split tunneling (Allowed mode): routing through VPN for app: " + pkg);
                        } catch (Exception e) {
                            writeLog("Failed to add allowed application: " + pkg + ", " + e.getMessage());
                        }
                    }
                    writeLog("Split tunneling active: routing " + splitApps.size() + " applications.");

                    // Point DNS to the local TUN virtual DNS gateway
                    builder.addDnsServer("172.19.0.2");
                    if (!customDns.isEmpty()) builder.addDnsServer(customDns);
                    if (!secondaryDns.isEmpty()) builder.addDnsServer(secondaryDns);
                    writeLog("DNS configured: 172.19.0.2 (Split tunneling active: routing " + splitApps.size() + " applications).");
                }
            } else {
                // Split tunneling is OFF: route all applications except this one through the VPN.
                try {
                    // A failure here is only logged and setup carries on.
                    builder.addDisallowedApplication(getPackageName());
                } catch (Exception e) {
                    Log.e(TAG, "Failed to add disallowed application: " + e.getMessage());
                }
                
                // Local TUN DNS gateway first, then the custom server and public fallbacks
                builder.addDnsServer("172.19.0.2");
                if (!customDns.isEmpty()) {
                    builder.addDnsServer(customDns);
                }
                if (!secondaryDns.isEmpty()) {
                    builder.addDnsServer(secondaryDns);
                }
                // The public resolvers come after the gateway and any configured servers.
                builder.addDnsServer("8.8.8.8");
                builder.addDnsServer("1.1.1.1");
                writeLog("Standard VPN mode active: routing all applications. DNS configured: 172.19.0.2, 8.8.8.8, 1.1.1.1");
            }


            // establish returns null when the app has not been prepared for VPN use; the finally
            // block then drops the wake lock and the foreground state.
            vpnInterface = builder.establish();
            if (vpnInterface == null) {
                Log.e(TAG, "Failed to establish VPN interface");
                notifyVpnFailed("Failed to establish VPN interface");
                return;
            }

            // The start time is set only after a successful establish.
            vpnStartTime = System.currentTimeMillis();
            int fd = vpnInterface.getFd();
            Log.i(TAG, "VPN Tunnel established. FD = " + fd);
            
            // If the present network is forbidden, this calls stopVpn on this same thread. The
            // service lock is re-entrant, so stopVpn runs at once, closes the interface and sets
            // stopRequested.
            applyNetworkRouting();
            // A network that the settings forbid has stopped the VPN: the engine is not started.
            if (stopRequested) return;
            // Registered before the engine starts, so later default-network changes re-run
            // routing.
            registerNetworkCallback();
            startForegroundServiceNotification();
            
            writeLog("Calling JNI notifyVpnStarted(fd=" + fd + ", mtu=" + currentMtu + ")...");
            // The descriptor is passed as an int and not detached; this service still owns the
            // interface, and stopVpn closes it.
            notifyVpnStarted(fd, currentMtu);
            writeLog("JNI notifyVpnStarted returned successfully!");

            // Read and print log from Rust
            try {
                // The one-second sleep happens while the service lock is held, so a STOP arriving
                // now waits. Afterwards the native side's vpn_log.txt from the files dir is copied
                // into the service log.
                Thread.sleep(1000); // wait for Rust to write log
                File logFile = new File(getFilesDir(), "vpn_log.txt");
                if (logFile.exists()) {
                    String logContent = readTextFile(logFile);
                    writeLog("--- RUST LOG BEGIN ---\n" + logContent + "\n--- RUST LOG END ---");
                } else {
                    writeLog("Rust log file does not exist at " + logFile.getAbsolutePath());
                }
            } catch (Exception e) {}

        } catch (Exception e) {
            Log.e(TAG, "Error starting VPN: " + e.getMessage());
            // Any setup exception is passed on to native code; its message may be null.
            notifyVpnFailed(e.getMessage());
        } finally {
            // Without a tunnel neither the wake lock nor the notification that the connection is
            // active is kept.
            if (vpnInterface == null) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    wakeLock = null;
                }
                stopForeground(true);
            }
        }
    }

    /**
     * Static so that callbacks and settings changes can call it; it does nothing before an
     * instance exists. The allow flags map to setUnderlyingNetworks: null lets the VPN follow the
     * system default, and a list declares specific networks. Example: Wi-Fi allowed, mobile not,
     * and one Wi-Fi and one cellular network present. The allowed check passes through Wi-Fi, and
     * only the Wi-Fi network is declared.
     */
    public static void applyNetworkRouting() {
        if (instance == null) {
            return;
        }

        try {
            // When stopping, it returns before any underlying networks are set.
            if (!instance.isCurrentNetworkAllowed()) {
                Log.w(TAG, "Current network is NOT allowed in settings! Stopping VPN immediately.");
                instance.stopVpn();
                return;
            }

            boolean allowWifi = true;
            boolean allowMobile = true;
            File settingsFile = new File(instance.getFilesDir(), "vpn_settings.json");
            if (!settingsFile.exists()) {
                settingsFile = new File(instance.getCacheDir(), "vpn_settings.json");
            }
            if (settingsFile.exists()) {
                try {
                    String content = instance.readTextFile(settingsFile);
                    JSONObject root = new JSONObject(content);
                    allowWifi = root.optBoolean("allow_wifi", true);
                    allowMobile = root.optBoolean("allow_mobile", true);
                } catch (Exception e) {
                    // Use default true
                }
            }

            ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                if (allowWifi && allowMobile) {
                    // Both selected: let it route using flexible System Default
                    instance.setUnderlyingNetworks(null);
                    Log.i(TAG, "VPN network routing: ALL NETWORKS (Wi-Fi + Mobile Data)");
                } else if (allowWifi && !allowMobile) {
                    // Only WiFi selected
                    List<Network> wifiNetworks = new ArrayList<>();
                    // The Wi-Fi-only choice also accepts Ethernet networks, while
                    // isCurrentNetworkAllowed looks only at Wi-Fi and cellular transports.
                    for (Network nw : cm.getAllNetworks()) {
                        NetworkCapabilities nc = cm.getNetworkCapabilities(nw);
                        if (nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                            wifiNetworks.add(nw);
                        }
                    }
                    instance.setUnderlyingNetworks(wifiNetworks.toArray(new Network[0]));
                    Log.i(TAG, "VPN network routing: WI-FI + ETHERNET (" + wifiNetworks.size() + " networks)");
                } else if (!allowWifi && allowMobile) {
                    // Only Mobile selected
                    List<Network> cellularNetworks = new ArrayList<>();
                    for (Network nw : cm.getAllNetworks()) {
                        NetworkCapabilities nc = cm.getNetworkCapabilities(nw);
                        if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            cellularNetworks.add(nw);
                        }
                    }
                    instance.setUnderlyingNetworks(cellularNetworks.toArray(new Network[0]));
                    Log.i(TAG, "VPN network routing: MOBILE DATA ONLY (" + cellularNetworks.size() + " networks)");
                } else {
                    // Both disabled: fall back to the system default
                    instance.setUnderlyingNetworks(null);
                    Log.w(TAG, "VPN network routing: Both disabled - fallback to System Default");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error applying network routing: " + e.getMessage());
        }
    }

    /**
     * Uses the active network's transport: Wi-Fi gives 1420 and cellular gives 1280. Wi-Fi is
     * tested first, so a network with both gets 1420. Ethernet, no active network, missing
     * capabilities or an exception all fall through to 1360.
     */
    private int calculateOptimalMtu() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network activeNetwork = cm.getActiveNetwork();
                NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
                if (caps != null) {
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        Log.i(TAG, "Detected TRANSPORT_WIFI: using optimal MTU 1420");
                        return 1420;
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        // Smaller MTU on mobile networks to avoid fragmentation
                        Log.i(TAG, "Detected TRANSPORT_CELLULAR: using safe mobile MTU 1280 to prevent fragmentation");
                        return 1280;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to dynamically calculate optimal MTU: " + e.getMessage());
        }
        
        // Default safe fallback MTU
        Log.i(TAG, "Fallback to default VPN MTU 1360");
        return 1360;
    }

    /**
     * Both onAvailable and onLost for the system default network re-run applyNetworkRouting, which
     * can switch the underlying networks or stop the VPN.
     */
    private void registerNetworkCallback() {
        unregisterNetworkCallback();
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        Log.i(TAG, "Underlying network available: " + network);
                        try {
                            applyNetworkRouting();
                        } catch (Exception e) {
                            Log.e(TAG, "Error resetting underlying network: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onLost(Network network) {
                        Log.i(TAG, "Underlying network lost: " + network);
                        try {
                            applyNetworkRouting();
                        } catch (Exception e) {
                            Log.e(TAG, "Error resetting underlying network: " + e.getMessage());
                        }
                    }
                };
                // A default-network callback is invoked right away for the current default
                // network, so routing runs once more directly after registration.
                cm.registerDefaultNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to register network callback: " + e.getMessage());
        }
    }

    /**
     * The field is cleared even if unregistering threw, so a later register never tries to remove
     * a stale callback.
     */
    private void unregisterNetworkCallback() {
        if (networkCallback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.unregisterNetworkCallback(networkCallback);
                }
            } catch (Exception e) {}
            networkCallback = null;
        }
    }

    /**
     * Reads line by line in the platform default charset. Each line ends with '\n' in the result,
     * including the last one, whatever terminators the file used.
     */
    private String readTextFile(File f) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(f));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line).append('\n');
        }
        br.close();
        return sb.toString();
    }

    private void createNotificationChannel() {
        // Channels exist only from Android 8.0 on; creating the same channel ID again updates it
        // instead of adding a second one, so calling this before every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "WWW Service",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("WWW Active Connection");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Posts an ongoing, low-importance notification under the fixed ID 1001, so repeated calls
     * replace the same notification. A failure is only logged.
     */
    private void startForegroundServiceNotification() {
        try {
            createNotificationChannel();
            
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }
            
            Notification notification = builder
                .setContentTitle("WWW")
                .setContentText("Соединение активно. Трафик защищён.")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setOngoing(true)
                .build();
                
            startForeground(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start foreground notification: " + e.getMessage());
        }
    }

    /**
     * The flag is set first so a start still waiting for the lock returns at once. The callback is
     * removed before the tunnel closes, so routing cannot re-run during teardown. Native code is
     * notified after the interface is closed. When onDestroy follows stopSelf, this method runs
     * again: the null checks skip what was already released, but notifyVpnStopped and stopSelf are
     * called a second time.
     */
    private synchronized void stopVpn() {
        Log.i(TAG, "Stopping VPN Tunnel...");
        stopRequested = true;
        
        unregisterNetworkCallback();
        
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                Log.i(TAG, "Released PARTIAL_WAKE_LOCK");
            } catch (Exception e) {}
            wakeLock = null;
        }
        
        try {
            stopForeground(true);
        } catch (Exception e) {}

        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing VPN interface: " + e.getMessage());
            }
            vpnInterface = null;
        }
        
        vpnStartTime = 0;
        notifyVpnStopped();
        stopSelf();
    }

    @Override
    public void onRevoke() {
        Log.i(TAG, "VPN permission revoked by OS or stopped");
        stopVpn();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    public static List<IpSubnet> calculateExcludedRoutes(List<IpSubnet> excludedRanges) {
        List<IpSubnet> routes = new ArrayList<>();
        routes.add(new IpSubnet(0L, 0));

        for (IpSubnet ex : excludedRanges) {
            List<IpSubnet> nextRoutes = new ArrayList<>();
            for (IpSubnet curr : routes) {
                if (ex.contains(curr)) {
                    // curr is completely inside the excluded range: drop it.
                } else if (curr.contains(ex)) {
                    // curr contains the exclude.
                    splitAndExclude(curr, ex, nextRoutes);
                } else {
                    // curr does not intersect with excluded range. Keep it.
                    nextRoutes.add(curr);
                }
            }
            routes = nextRoutes;
        }
        return routes;
    }

    private static void splitAndExclude(IpSubnet larger, IpSubnet exclude, List<IpSubnet> resultList) {
        if (larger.prefix >= exclude.prefix) {
            return;
        }
        int newPrefix = larger.prefix + 1;
        long addr1 = larger.address;
        long addr2 = larger.address | (1L << (32 - newPrefix));
        
        IpSubnet sub1 = new IpSubnet(addr1, newPrefix);
        IpSubnet sub2 = new IpSubnet(addr2, newPrefix);
        
        if (sub1.contains(exclude)) {
            // excluded is completely inside sub1.
            // sub2 is safe. Keep it.
            resultList.add(sub2);
            splitAndExclude(sub1, exclude, resultList);
        } else if (sub2.contains(exclude)) {
            // excluded is completely inside sub2.
            // sub1 is safe. Keep it.
            resultList.add(sub1);
            splitAndExclude(sub2, exclude, resultList);
        } else {
            // Safe fallback. Add both as is.
            resultList.add(sub1);
            resultList.add(sub2);
        }
    }
}
