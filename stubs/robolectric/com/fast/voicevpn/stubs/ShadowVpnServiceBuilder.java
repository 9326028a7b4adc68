/*
 * Stand-in for the device's VPN subsystem under Robolectric: a shadow of android.net.VpnService.Builder
 * (which Robolectric leaves unshadowed) for the calls TProxyService.startVPN makes: setMetered, setMtu,
 * setSession, addAddress(String, int), addRoute(String, int), addDnsServer(String),
 * addAllowedApplication, addDisallowedApplication and establish(). It parses and checks the numeric
 * addresses, prefixes and routes, checks packages against the app's PackageManager, and establish()
 * hands back a ParcelFileDescriptor of a fresh temp file as the tun device; like the device it returns
 * null while the app holds no VPN consent (VpnService.prepare() gives an Intent). No traffic is routed.
 */
package com.fast.voicevpn.stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static final String TAG = "VpnServiceBuilder";

    @RealObject
    private VpnService.Builder realBuilder;

    private int mtu;
    private String session;
    private boolean metered = true;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final Set<String> allowedApps = new LinkedHashSet<>();
    private final Set<String> disallowedApps = new LinkedHashSet<>();

    @Implementation
    protected VpnService.Builder setMetered(boolean isMetered) {
        metered = isMetered;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) {
            throw new IllegalArgumentException("Bad mtu");
        }
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        InetAddress parsed = parseNumeric(address);
        checkPrefix(parsed, prefixLength);
        if (parsed.isAnyLocalAddress() || parsed.isLoopbackAddress() || parsed.isMulticastAddress()) {
            throw new IllegalArgumentException("Bad address: " + address);
        }
        addresses.add(parsed.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        InetAddress parsed = parseNumeric(address);
        checkPrefix(parsed, prefixLength);
        // A route is a network: no bit may be set past the prefix.
        byte[] bytes = parsed.getAddress();
        for (int bit = prefixLength; bit < bytes.length * 8; bit++) {
            if ((bytes[bit / 8] & (0x80 >> (bit % 8))) != 0) {
                throw new IllegalArgumentException("Bad route: " + address + "/" + prefixLength);
            }
        }
        routes.add(parsed.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        InetAddress parsed = parseNumeric(address);
        if (parsed.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address: " + address);
        }
        dnsServers.add(parsed.getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (!disallowedApps.isEmpty()) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        checkInstalled(packageName);
        allowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (!allowedApps.isEmpty()) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        checkInstalled(packageName);
        disallowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        Context context = RuntimeEnvironment.getApplication();
        if (VpnService.prepare(context) != null) {
            Log.w(TAG, "establish: no VPN consent");
            return null;
        }
        if (addresses.isEmpty()) {
            throw new IllegalArgumentException("At least one address must be added");
        }
        try {
            // Unlike Android, where establish() returns the descriptor of a tun interface the
            // system creates from these settings, this stub opens a new temp file in the app's
            // cache directory for reading and writing. Bytes written to it go to no network, and
            // reads see only what was written to the file.
            File tun = File.createTempFile("tun", ".dev", context.getCacheDir());
            tun.deleteOnExit();
            ParcelFileDescriptor device = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
            // The stored MTU, session, metered flag, addresses, routes, DNS servers and app lists
            // only go into this log line. Android would apply them to the VPN interface and its
            // routing; here they change no traffic.
            Log.i(TAG, "established " + session + " mtu=" + mtu + " metered=" + metered
                    + " addresses=" + addresses + " routes=" + routes + " dns=" + dnsServers
                    + " allowed=" + allowedApps + " disallowed=" + disallowedApps + " on " + tun);
            return device;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create the tun device", e);
        }
    }

    /** Parses a numeric IPv4 or IPv6 literal; never resolves a host name. */
    private static InetAddress parseNumeric(String address) {
        try {
            if (address != null && address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                String[] parts = address.split("\\.");
                byte[] bytes = new byte[4];
                for (int i = 0; i < 4; i++) {
                    int value = Integer.parseInt(parts[i]);
                    if (value > 255) {
                        throw new IllegalArgumentException("Bad address: " + address);
                    }
                    bytes[i] = (byte) value;
                }
                return InetAddress.getByAddress(bytes);
            }
            if (address != null && address.matches("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*")) {
                return InetAddress.getByName(address);
            }
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address: " + address, e);
        }
        throw new IllegalArgumentException("Bad address: " + address);
    }

    private static void checkPrefix(InetAddress address, int prefixLength) {
        int max = address instanceof Inet4Address ? 32 : 128;
        if (prefixLength < 0 || prefixLength > max) {
            throw new IllegalArgumentException("Bad prefixLength: " + prefixLength);
        }
    }

    private static void checkInstalled(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }
}
