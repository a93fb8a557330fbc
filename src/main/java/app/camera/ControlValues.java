/*
 * Immutable holder for four camera control settings with value-based equality, so instances with
 * equal torch, zoom, ev and locked compare equal and hash alike.
 */
package app.camera;

/** Camera control state: torch, zoom, exposure step and focus/brightness lock. */
public final class ControlValues {
  public final boolean torch;
  public final float zoom;       // zoom factor, 1 by default
  public final int ev;           // exposure step
  public final boolean locked;   // focus and brightness held

  public ControlValues() {
    this(false, 1f, 0, false);
  }

  public ControlValues(boolean torch, float zoom, int ev, boolean locked) {
    this.torch = torch;
    this.zoom = zoom;
    this.ev = ev;
    this.locked = locked;
  }

  /** Copies source; each set bit in mask (1 torch, 2 zoom, 4 ev, 8 locked) keeps the source's value. */
  public static ControlValues copy(ControlValues source, boolean torch, float zoom, int ev, boolean locked, int mask) {
    // Example: mask 5 (1|4) takes torch and ev from source and zoom and locked from the arguments.
    // Mask 0 uses only the arguments.
    boolean newTorch = (mask & 1) != 0 ? source.torch : torch;
    float newZoom = (mask & 2) != 0 ? source.zoom : zoom;
    int newEv = (mask & 4) != 0 ? source.ev : ev;
    boolean newLocked = (mask & 8) != 0 ? source.locked : locked;
    return new ControlValues(newTorch, newZoom, newEv, newLocked);
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ControlValues)) {
      return false;
    }
    ControlValues other = (ControlValues) obj;
    boolean otherTorch = other.torch;
    if (this.torch != otherTorch) {
      return false;
    }
    // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which keeps
    // equals consistent with Float.hashCode.
    if (Float.compare(this.zoom, other.zoom) != 0) {
      return false;
    }
    if (this.ev != other.ev) {
      return false;
    }
    return this.locked == other.locked;
  }

  @Override
  public final int hashCode() {
    // Field hashes are combined with the multiplier 31 in declaration order, so equal instances
    // always hash alike.
    int torchHash = Boolean.hashCode(this.torch) * 31;
    int zoomHash = (Float.hashCode(this.zoom) + torchHash) * 31;
    int evHash = (Integer.hashCode(this.ev) + zoomHash) * 31;
    return Boolean.hashCode(this.locked) + evHash;
  }

  @Override
  public final String toString() {
    return "Controls(torch=" + this.torch + ", zoom=" + this.zoom + ", ev=" + this.ev + ", locked=" + this.locked + ")";
  }
}
