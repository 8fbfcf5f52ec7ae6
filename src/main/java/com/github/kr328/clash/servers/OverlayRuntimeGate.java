package com.github.kr328.clash.servers;

public final class OverlayRuntimeGate {
    // Source value meaning no frame source is active.
    static final int SOURCE_OFF = 1;
    // Source value for which the skeleton flag applies.
    static final int SOURCE_LUA = 3;

    public volatile boolean allowed;
    public volatile boolean radar;
    public volatile int source;
    public volatile int preferredSource;
    public volatile boolean luaSkeleton;
    public long epoch;

    public synchronized void allow(boolean value) {
        boolean changed = allowed != value || (!value && (getFrame() || radar));
        allowed = value;
        if (!value) {
            source = SOURCE_OFF;
            radar = false;
        }
        if (changed) epoch++;
    }

    public synchronized boolean source(int value) {
        if (!allowed) value = SOURCE_OFF;
        if (source == value) return false;
        source = value;
        epoch++;
        return true;
    }

    public synchronized boolean prefer(int value) {
        if (value == SOURCE_OFF) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (preferredSource == value) return false;
        preferredSource = value;
        if (getFrame()) source = value;
        epoch++;
        return true;
    }

    public synchronized boolean radar(boolean value) {
        value = allowed && value;
        if (radar == value) return false;
        radar = value;
        epoch++;
        return true;
    }

    public synchronized Ticket ticket() {
        if (!allowed || (!getFrame() && !radar)) return null;
        return new Ticket(
                epoch,
                source,
                radar,
                source == SOURCE_LUA && luaSkeleton,
                preferredSource
        );
    }

    public synchronized boolean accepts(Ticket ticket) {
        return allowed && (getFrame() || radar) &&
                ticket.epoch == epoch && ticket.source == source &&
                ticket.radar == radar &&
                ticket.includeSkeleton == (source == SOURCE_LUA && luaSkeleton);
    }

    public synchronized long currentEpoch() {
        return epoch;
    }

    public boolean getFrame() {
        return source != SOURCE_OFF;
    }

    public static final class Ticket {
        public final long epoch;
        public final int source;
        public final boolean radar;
        public final boolean includeSkeleton;
        public final int radarSource;

        public Ticket(
                long epoch,
                int source,
                boolean radar,
                boolean includeSkeleton,
                int radarSource
        ) {
            this.epoch = epoch;
            this.source = source;
            this.radar = radar;
            this.includeSkeleton = includeSkeleton;
            this.radarSource = radarSource;
        }

        public String getDataSource() {
            return OverlayDataSource.of(source == OverlayRuntimeGate.SOURCE_OFF ? radarSource : source).wire;
        }

        @Override
        public String toString() {
            return "Ticket(epoch=" + epoch
                    + ", source=" + OverlayDataSource.of(source).name()
                    + ", radar=" + radar
                    + ", includeSkeleton=" + includeSkeleton
                    + ", radarSource=" + OverlayDataSource.of(radarSource).name()
                    + ")";
        }

        @Override
        public int hashCode() {
            int result = Long.hashCode(epoch);
            result = 31 * result + OverlayDataSource.of(source).ordinal();
            result = 31 * result + Boolean.hashCode(radar);
            result = 31 * result + Boolean.hashCode(includeSkeleton);
            return 31 * result + OverlayDataSource.of(radarSource).ordinal();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Ticket)) return false;
            Ticket ticket = (Ticket) other;
            if (epoch != ticket.epoch) return false;
            if (source != ticket.source) return false;
            if (radar != ticket.radar) return false;
            if (includeSkeleton != ticket.includeSkeleton) return false;
            return radarSource == ticket.radarSource;
        }
    }
}
