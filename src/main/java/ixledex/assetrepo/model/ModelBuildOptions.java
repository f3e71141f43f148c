/*
 * A single per-platform model build switch, false by default.
 */
package ixledex.assetrepo.model;

public class ModelBuildOptions {
  /** Writes the built model of this platform lzma compressed. */
  public boolean lzma;
}
