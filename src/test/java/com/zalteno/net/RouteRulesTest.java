/*
 * Unit tests for MyVpnService's static subnet helpers: parsing, masking, containment,
 * complement-route calculation, and protectSocket's answer when no service exists.
 */
package com.zalteno.net;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalteno.net.MyVpnService.IpSubnet;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Under Robolectric too: the service's class loads the engine, once per JVM and class loader. */
@RunWith(RobolectricTestRunner.class)
public class RouteRulesTest {
    /**
     * Formats a subnet as dotted address and prefix so that route sets compare as strings.
     */
    private static String text(IpSubnet subnet) {
        return IpSubnet.longToIp(subnet.address) + "/" + subnet.prefix;
    }

    @Test
    public void excludedRoutesAreTheComplementEvenWhenRangesNest() {
        Set<String> routes = new HashSet<>();
        for (IpSubnet route : MyVpnService.calculateExcludedRoutes(
                asList(IpSubnet.parse("10.1.0.0/16"), IpSubnet.parse("10.0.0.0/8")))) {
            routes.add(text(route));
        }
        assertEquals(new HashSet<>(asList("0.0.0.0/5", "8.0.0.0/7", "11.0.0.0/8", "12.0.0.0/6",
                "16.0.0.0/4", "32.0.0.0/3", "64.0.0.0/2", "128.0.0.0/1")), routes);
    }

    @Test
    public void subnetsParseMaskAndContain() {
        // Surrounding spaces are ignored and host bits are masked off, so .77 becomes .0.
        IpSubnet network = IpSubnet.parse(" 192.168.1.77/24 ");
        assertEquals("192.168.1.0/24", text(network));
        IpSubnet host = IpSubnet.parse("192.168.1.200");
        assertEquals("192.168.1.200/32", text(host));
        // Malformed addresses, with three octets or a non-numeric octet, yield 0 rather than
        // throwing.
        assertEquals(0L, IpSubnet.ipToLong("192.168.1"));
        assertEquals(0L, IpSubnet.ipToLong("192.168.one.1"));

        assertTrue(network.contains(host));
        assertFalse(host.contains(network));
        assertFalse(network.contains(IpSubnet.parse("192.168.2.1")));
    }

    @Test
    public void protectSocketWithoutAServiceRefuses() {
        // Clearing the static instance simulates no running service; protectSocket must then
        // return false even for descriptor 0.
        ReflectionHelpers.setStaticField(MyVpnService.class, "instance", null);
        assertFalse(MyVpnService.protectSocket(0));
    }
}
