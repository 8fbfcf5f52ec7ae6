package com.github.kr328.clash.servers;

import java.util.List;

public final class ServerList {
    public final List servers;
    public final Announcement announcement;

    public ServerList(List servers, Announcement announcement) {
        this.servers = servers;
        this.announcement = announcement;
    }

    @Override
    public String toString() {
        return "ServerList(servers="
                + servers
                + ", disabledCount="
                + 0
                + ", announcement="
                + announcement
                + ")";
    }

    @Override
    public int hashCode() {
        int result = servers.hashCode();
        // disabledCount is always 0 and adds nothing but a factor of 31
        result = 961 * result;
        return announcement.hashCode() + result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ServerList)) return false;
        ServerList that = (ServerList) other;
        if (!servers.equals(that.servers)) return false;
        if (!announcement.equals(that.announcement)) return false;
        return true;
    }
}
