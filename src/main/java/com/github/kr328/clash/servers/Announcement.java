/*
 * Holds one announcement text; equality and hash depend only on that content, so two instances
 * with the same text are equal and hash alike.
 */
package com.github.kr328.clash.servers;

public final class Announcement {
    public final String content;

    public Announcement(String content) {
        this.content = content;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Announcement)) {
            return false;
        }
        Announcement announcement = (Announcement) other;
        return this.content.equals(announcement.content);
    }

    public final int hashCode() {
        return this.content.hashCode() + 20700002;
    }

    public final String toString() {
        // The title shown here is fixed text, not a field.
        return "Announcement(title=公告, content=" + this.content + ")";
    }
}
