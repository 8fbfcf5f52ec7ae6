package com.github.kr328.clash.servers;

public final class OverlayRuntimeGate$Ticket {
    public final long epoch;
    public final int source;
    public final boolean radar;
    public final boolean includeSkeleton;
    public final int radarSource;

    public OverlayRuntimeGate$Ticket(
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
        if (!(other instanceof OverlayRuntimeGate$Ticket)) return false;
        OverlayRuntimeGate$Ticket ticket = (OverlayRuntimeGate$Ticket) other;
        if (epoch != ticket.epoch) return false;
        if (source != ticket.source) return false;
        if (radar != ticket.radar) return false;
        if (includeSkeleton != ticket.includeSkeleton) return false;
        return radarSource == ticket.radarSource;
    }
}
