/*
 * Robolectric tests that drive MyVpnService through intents, using VpnServiceRun to fake the
 * device's networks, installed packages and delivery. Each test may write vpn_settings.json first,
 * then checks several results. These are the tunnel configuration recorded by ShadowVpnBuilder,
 * the lines in the vpn_log.txt and service_log.txt files, the service's static running state and
 * start time, and the wake lock, foreground and network-callback state. Every test begins with one
 * active wifi network and VPN consent already granted.
 */
package com.zalteno.net;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import com.zalteno.net.MyVpnService.IpSubnet;
import com.zalteno.net.stubs.ShadowVpnBuilder;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MyVpnServiceTest {
    /**
     * Built and created anew before each test; every action goes through its startCommand, so all
     * tests talk to the same service object that service holds.
     */
    private ServiceController<MyVpnService> controller;
    private MyVpnService service;

    @Before
    public void createService() {
        // One active wifi network is the default; tests that need other transports call
        // setNetworks again before delivering START.
        VpnServiceRun.setNetworks("wifi");
        // A null prepare result means consent is granted, so the builder's establish returns a
        // descriptor; the no-consent test overrides this.
        ShadowVpnService.setPrepareResult(null);
        controller = Robolectric.buildService(MyVpnService.class).create();
        service = controller.get();
    }

    /**
     * Returns only after the threads started by the actions have been joined, so assertions see a
     * finished setup or teardown.
     */
    private void deliver(String... actions) throws InterruptedException {
        VpnServiceRun.deliver(controller, actions);
    }

    /**
     * Needs the created service for its files dir, and must run before the action that should read
     * the settings.
     */
    private void settings(String json) throws Exception {
        Files.write(new File(service.getFilesDir(), "vpn_settings.json").toPath(), json.getBytes("UTF-8"));
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * The assertions look for the markers "started fd=... mtu=...", "protected=true", "stopped"
     * and "failed: ..." in this file.
     */
    private String engineLog() throws Exception {
        return read(new File(service.getFilesDir(), "vpn_log.txt"));
    }

    /**
     * With no settings file on wifi, the defaults are MTU 1420, one /24 address, a single default
     * route and three DNS servers, with the app itself kept out of the tunnel.
     */
    @Test
    public void startWithoutSettingsOnWifiTunnelsEverything() throws Exception {
        deliver("START");

        ShadowVpnBuilder tunnel = ShadowVpnBuilder.last();
        assertEquals(1420, tunnel.mtu);
        assertEquals(asList("172.19.0.1/24"), tunnel.addresses);
        assertEquals(asList("0.0.0.0/0"), tunnel.routes);
        assertEquals(asList("172.19.0.2", "8.8.8.8", "1.1.1.1"), tunnel.dnsServers);
        assertEquals(asList("com.zalteno.net"), tunnel.disallowedApplications);
        assertTrue(MyVpnService.isVpnRunning());
        assertTrue(MyVpnService.getVpnStartTime() > 0);
        assertTrue(engineLog().contains("started fd=" + tunnel.tun.getFd() + " mtu=1420"));
        assertTrue(engineLog().contains("protected=true"));
        assertTrue(read(new File(service.getExternalCacheDir(), "service_log.txt"))
                .contains("started fd=" + tunnel.tun.getFd()));
    }

    @Test
    public void bypassDomainsAreLeftOutOfTheRoutes() throws Exception {
        settings("{\"bypass_domains\": \"10.0.0.0/8, 192.168.1.5, localhost\"}");
        deliver("START");

        // "localhost" is expected to be excluded as the single host 127.0.0.1.
        List<IpSubnet> excluded = asList(IpSubnet.parse("10.0.0.0/8"), IpSubnet.parse("192.168.1.5"),
                IpSubnet.parse("127.0.0.1"));
        List<IpSubnet> routes = new ArrayList<>();
        long covered = 0;
        for (String route : ShadowVpnBuilder.last().routes) {
            IpSubnet subnet = IpSubnet.parse(route);
            // No route may contain or sit inside an earlier route, so each address is counted at
            // most once below.
            for (IpSubnet other : routes) {
                assertFalse(route, other.contains(subnet) || subnet.contains(other));
            }
            // No route may overlap any bypass range, in either direction.
            for (IpSubnet ex : excluded) {
                assertFalse(route, ex.contains(subnet) || subnet.contains(ex));
            }
            routes.add(subnet);
            // A route with prefix p covers 2^(32-p) addresses, so a /8 adds 16777216.
            covered += 1L << (32 - subnet.prefix);
        }
        assertEquals((1L << 32) - (1L << 24) - 2, covered);
    }

    /**
     * Three rules are configured: the browser by package_name and enabled, one with only a "name"
     * key for a package that is not installed, and the mail app marked disabled. Only the browser
     * is expected in either list.
     */
    private ShadowVpnBuilder startSplit(String mode) throws Exception {
        VpnServiceRun.install("com.example.browser");
        VpnServiceRun.install("com.example.mail");
        settings("{\"enable_split_tunneling\": true, \"split_mode\": \"" + mode + "\", \"dns_server\": \"9.9.9.9\","
                + " \"app_rules\": [{\"package_name\": \"com.example.browser\"}, {\"name\": \"com.example.unknown\"},"
                + " {\"package_name\": \"com.example.mail\", \"is_enabled\": false}]}");
        deliver("START");
        ShadowVpnBuilder tunnel = ShadowVpnBuilder.last();
        assertEquals(asList("172.19.0.2", "9.9.9.9"), tunnel.dnsServers);
        assertTrue(MyVpnService.isVpnRunning());
        return tunnel;
    }

    @Test
    public void splitTunnellingSelectedOnlyAllowsTheEnabledKnownApps() throws Exception {
        ShadowVpnBuilder tunnel = startSplit("selectedOnly");
        assertEquals(asList("com.example.browser"), tunnel.allowedApplications);
        assertEquals(Collections.emptyList(), tunnel.disallowedApplications);
    }

    @Test
    public void splitTunnellingExcludeSelectedDisallowsThemAndItself() throws Exception {
        ShadowVpnBuilder tunnel = startSplit("excludeSelected");
        assertEquals(Collections.emptyList(), tunnel.allowedApplications);
        // The app's own package comes after the selected apps.
        assertEquals(asList("com.example.browser", "com.zalteno.net"), tunnel.disallowedApplications);
    }

    @Test
    public void startOnCellularUsesTheMobileMtu() throws Exception {
        // The only and active network is cellular, which makes the service choose 1280 instead of
        // 1420.
        VpnServiceRun.setNetworks("cellular");
        deliver("START");

        assertEquals(1280, ShadowVpnBuilder.last().mtu);
        assertTrue(engineLog().contains("mtu=1280"));
    }

    @Test
    public void startWithoutConsentTellsTheEngineItFailed() throws Exception {
        // A non-null prepare result means consent is still pending, so establish returns null and
        // the start must fail. The wake lock is expected to be released and the foreground state
        // dropped.
        ShadowVpnService.setPrepareResult(new Intent());
        deliver("START");

        assertTrue(engineLog().contains("failed: Failed to establish VPN interface"));
        assertFalse(MyVpnService.isVpnRunning());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void settingsThatForbidTheNetworkStopTheVpn() throws Exception {
        deliver("START");
        assertTrue(MyVpnService.isVpnRunning());

        // Wifi, the only network, is now forbidden, so the change must stop a running VPN.
        settings("{\"allow_wifi\": false, \"allow_mobile\": true}");
        deliver("NETWORK_SETTINGS_CHANGED");

        assertFalse(MyVpnService.isVpnRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Started on the forbidden network, the tunnel is closed again and the engine not started.
        deliver("START");
        // The log must end with the stop, with no "started" line after it.
        assertTrue(engineLog().endsWith("stopped\n"));
        // No network callback may stay registered after the refused start.
        assertTrue(shadowOf(service.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void routingPicksTheUnderlyingNetworksThatTheSettingsAllow() throws Exception {
        // Ethernet is expected to count as allowed together with wifi.
        VpnServiceRun.setNetworks("wifi", "ethernet", "cellular");
        settings("{\"allow_wifi\": true, \"allow_mobile\": false}");
        MyVpnService.applyNetworkRouting();
        // Compared as sets because the order of the two networks is not asserted.
        assertEquals(new HashSet<>(asList("wifi", "ethernet")),
                new HashSet<>(VpnServiceRun.underlyingNetworks(service)));

        settings("{\"allow_wifi\": false, \"allow_mobile\": true}");
        MyVpnService.applyNetworkRouting();
        assertEquals(asList("cellular"), VpnServiceRun.underlyingNetworks(service));

        settings("{\"allow_wifi\": true, \"allow_mobile\": true}");
        MyVpnService.applyNetworkRouting();
        assertNull(VpnServiceRun.underlyingNetworks(service));
    }

    @Test
    public void losingTheAllowedNetworkStopsTheVpn() throws Exception {
        VpnServiceRun.setNetworks("wifi", "cellular");
        settings("{\"allow_wifi\": true, \"allow_mobile\": false}");
        deliver("START");
        assertEquals(asList("wifi"), VpnServiceRun.underlyingNetworks(service));

        // Fires onLost on every registered callback after the network is removed.
        VpnServiceRun.loseNetwork("wifi");

        assertFalse(MyVpnService.isVpnRunning());
    }

    @Test
    public void stopTellsTheEngineAndStopsTheService() throws Exception {
        deliver("START");
        deliver("STOP");

        assertTrue(engineLog().contains("stopped"));
        assertFalse(MyVpnService.isVpnRunning());
        // The start time is reset to 0 on stop.
        assertEquals(0, MyVpnService.getVpnStartTime());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void commandsWhileAStartSetsUpLeaveOneTunnelOrNone() throws Exception {
        // Both commands are delivered before any thread is joined, so STOP arrives while START may
        // still be setting up.
        deliver("START", "STOP");
        assertFalse(MyVpnService.isVpnRunning());
        assertTrue(engineLog().endsWith("stopped\n"));

        deliver("START", "START");
        int openTunnels = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalFile().equals(new File(service.getCacheDir(), "tun0").getCanonicalFile())) {
                openTunnels++;
            }
        }
        assertEquals(1, openTunnels);
    }

    @Test
    public void writeLogAppendsAndStartsAnewPastTwoMebibytes() throws Exception {
        File log = new File(service.getExternalCacheDir(), "service_log.txt");
        MyVpnService.writeLog("first line");
        assertTrue(read(log).contains("first line"));

        try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
            // Pads the log to 2 MiB plus one byte so the next write is past the limit.
            big.setLength(2 * 1024 * 1024 + 1);
        }
        MyVpnService.writeLog("after the limit");
        String content = read(log);
        assertFalse(content.contains("first line"));
        assertTrue(content.contains("after the limit"));
        // The file is started anew rather than appended to, so only the new line remains, well
        // under 1 KiB.
        assertTrue(log.length() < 1024);
    }

    @Test
    public void taskRemovalPostsTheForegroundNotificationAgain() throws Exception {
        // STOP first, so that the test shows onTaskRemoved posts the notification again from a
        // stopped foreground state.
        deliver("STOP");
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onTaskRemoved(null);

        assertFalse(shadowOf(service).isForegroundStopped());
        // The notification id that the service posts is 1001.
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
    }
}
