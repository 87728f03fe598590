/*
 * Immutable 3D vector whose components must be finite. Every construction rejects NaN and
 * infinity, so an add or multiply that overflows throws.
 */
package com.torrador.core.nextupdate;

public record ReactionVector(double x, double y, double z) {
  public static final ReactionVector ZERO = new ReactionVector(0,0,0);
  public ReactionVector {
    if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) throw new IllegalArgumentException("Non-finite vector");
  }
  public ReactionVector add(ReactionVector other) { return new ReactionVector(x+other.x,y+other.y,z+other.z); }
  public ReactionVector subtract(ReactionVector other) { return new ReactionVector(x-other.x,y-other.y,z-other.z); }
  public ReactionVector multiply(double factor) { return new ReactionVector(x*factor,y*factor,z*factor); }
  /**
   * Nested hypot avoids overflow in the intermediate squares.
   */
  public double length() { return Math.hypot(Math.hypot(x,y),z); }
  public ReactionVector bounded(double maximum) {
    if (!Double.isFinite(maximum) || maximum < 0) throw new IllegalArgumentException("maximum");
    double length = length();
    if (length == 0 || length <= maximum) return this;
    // The length overflowed; rescale by the largest component first.
    if (!Double.isFinite(length)) {
      // After division the largest component has magnitude 1, so the length is finite.
      double scale = Math.max(Math.abs(x),Math.max(Math.abs(y),Math.abs(z))); return new ReactionVector(x/scale,y/scale,z/scale).bounded(maximum);
    }
    // (3,4,0) with maximum 2.5 scales by 0.5 to (1.5,2,0).
    return multiply(maximum / length);
  }
}
