package com.github.kr328.clash.servers;

import androidx.camera.camera2.internal.CaptureSession$State$EnumUnboxingLocalUtility;
import androidx.camera.core.ImageAnalysis$$ExternalSyntheticLambda1;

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
        return ImageAnalysis$$ExternalSyntheticLambda1.getWire(
                source == OverlayRuntimeGate.SOURCE_OFF ? radarSource : source);
    }

    @Override
    public String toString() {
        return "Ticket(epoch=" + epoch
                + ", source=" + ImageAnalysis$$ExternalSyntheticLambda1.stringValueOf$5(source)
                + ", radar=" + radar
                + ", includeSkeleton=" + includeSkeleton
                + ", radarSource=" + ImageAnalysis$$ExternalSyntheticLambda1.stringValueOf$5(radarSource)
                + ")";
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(epoch);
        result = 31 * result + CaptureSession$State$EnumUnboxingLocalUtility.ordinal(source);
        result = 31 * result + Boolean.hashCode(radar);
        result = 31 * result + Boolean.hashCode(includeSkeleton);
        return 31 * result + CaptureSession$State$EnumUnboxingLocalUtility.ordinal(radarSource);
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
