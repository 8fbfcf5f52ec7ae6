/*
 * Has no fields, so every instance equals every other and all share one fixed hash; toString
 * returns a fixed description of a local SOCKS5 entry.
 */
package com.github.kr328.clash.servers;

public final class ManagedServer {
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManagedServer)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return 1849503166;
    }

    public final String toString() {
        return "ManagedServer(id=local-native, name=手机本地处理, host=127.0.0.1, port=17897, type=socks5, description=随 VPN 启停 · TCP/UDP 与封包编解码由 C++ 处理)";
    }
}
