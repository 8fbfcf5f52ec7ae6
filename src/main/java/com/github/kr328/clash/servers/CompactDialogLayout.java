/*
 * Sizes one dialog axis as px times density, capped at the viewport minus 16 times density and
 * never below 1.
 */
package com.github.kr328.clash.servers;

public abstract class CompactDialogLayout {
    public static final int fitAxis(int viewport, float density, int px) {
        int horizontalMin = (int) (16.0f * density);
        int prefer = Math.max(1, (int) (density * px));
        int safeViewport = Math.max(1, viewport);
        int maxAllowed = Math.max(1, safeViewport - Math.max(0, horizontalMin));
        // At density 2, px 400 and viewport 700, prefer is 800 and the cap 668, giving 668.
        return Math.min(prefer, maxAllowed);
    }
}
