/*
 * Formats an IPv4 or IPv6 address as text for port 53. IPv6 is bracketed and written as eight
 * uncompressed groups with an optional scope suffix, and any other address type is rejected.
 */
package com.github.kr328.clash.service.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public abstract class Address {
    public static final String asSocketAddressText(final InetAddress address) {
        String text;
        if (address instanceof Inet6Address) {
            final byte[] bytes = ((Inet6Address)address).getAddress();
            final StringBuilder sb = new StringBuilder(39);
            // Full, uncompressed form: eight 16-bit hex groups
            for (int i = 0; i < 8; ++i) {
                // n indexes the high byte of group i, so group 2 reads bytes 4 and 5.
                final int n = i << 1;
                // Masking undoes byte sign extension: bytes 0xFE and 0x80 give 0xFE80, printed
                // "fe80" without leading zeros, so 0x0001 prints as "1".
                sb.append(Integer.toHexString((bytes[n] << 8 & 0xFF00) | (bytes[n + 1] & 0xFF)));
                if (i < 7) {
                    sb.append(":");
                }
            }
            // A scope of 0 means unscoped, so no "%" suffix is added.
            if (((Inet6Address)address).getScopeId() > 0) {
                sb.append("%");
                sb.append(((Inet6Address)address).getScopeId());
            }
            text = "[" + sb + "]:53";
        }
        else {
            if (!(address instanceof Inet4Address)) {
                throw new IllegalArgumentException("Unsupported Inet type " + address.getClass());
            }
            text = ((Inet4Address)address).getHostAddress() + ":53";
        }
        return text;
    }
}
