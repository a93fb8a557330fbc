/*
 * Immutable value describing what a camera offers: torch support, maximum zoom and
 * exposure-compensation limits, with equality, hashing and text covering all five fields.
 */
package app.camera;

/** Camera capabilities: torch, zoom and exposure compensation range. */
public final class CameraCaps {
    public final boolean torch;
    public final float maxZoom;
    /** Exposure compensation range and step. */
    public final int evMin;
    public final int evMax;
    public final float evStep;

    public CameraCaps(boolean torch, float maxZoom, int evMin, int evMax, float evStep) {
        this.torch = torch;
        this.maxZoom = maxZoom;
        this.evMin = evMin;
        this.evMax = evMax;
        this.evStep = evStep;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CameraCaps caps)) return false;
        // Float.compare is used rather than == so NaN equals NaN and 0.0f differs from -0.0f,
        // which keeps equals consistent with Float.hashCode in hashCode.
        return torch == caps.torch && Float.compare(maxZoom, caps.maxZoom) == 0 && evMin == caps.evMin
               && evMax == caps.evMax && Float.compare(evStep, caps.evStep) == 0;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, in the same order, with multiplier
        // 31, so equal instances always hash equally.
        int result = Boolean.hashCode(torch);
        result = 31 * result + Float.hashCode(maxZoom);
        result = 31 * result + Integer.hashCode(evMin);
        result = 31 * result + Integer.hashCode(evMax);
        result = 31 * result + Float.hashCode(evStep);
        return result;
    }

    @Override
    public String toString() {
        return "Caps(torch=" + torch + ", maxZoom=" + maxZoom + ", evMin=" + evMin + ", evMax=" + evMax
               + ", evStep=" + evStep + ")";
    }
}
