package ixledex.tool.plugin.ui.loading;

import java.util.Arrays;
import java.util.function.Supplier;

/**
 * A {@link String} that is used when loading to indicate progress. By default the text is empty.
 */
public final class ProgressText {

  /** The {@link Supplier} to call to check if loading. */
  private Supplier<Boolean> isLoading;
  /** The number of points the loading indicator has. */
  private int loadingNumPoints;
  /** The number of milli seconds the loading indicator is loading since last added point. */
  private long loadingSince;
  /** The max. number of points to show the user loading. */
  private int maxNumPoints;

  /** The current text. */
  private String text;

  /** Indicates if the loading text has changed. */
  private boolean textChanged;

  /**
   * Creates a new {@link ProgressText}.
   */
  public ProgressText() {
    isLoading = () -> false;
    maxNumPoints = 3;

    text = "";
    textChanged = true;
  }

  /**
   * Sets the {@link Supplier} to call to check if the text should be updated.
   *
   * @param isLoading The new {@link Supplier}.
   */
  public void setIsLoading(Supplier<Boolean> isLoading) {
    this.isLoading = isLoading;
  }

  /**
   * Sets the maximum number of points to show to the user while loading. After reaching it, the number of points
   * starts again at one.
   *
   * @param maxNumPoints The new maximum number of points.
   */
  public void setMaxNumPoints(int maxNumPoints) {
    this.maxNumPoints = maxNumPoints;
  }

  /**
   * Returns the current number of points within the {@link String} returned by {@link #get()}.
   *
   * @return The number of points currently shown.
   */
  public int getLoadingNumPoints() {
    return loadingNumPoints;
  }

  /**
   * Updates this {@link ProgressText}.
   *
   * @param timePassedMillis The time passed in milliseconds since last call of this method.
   * @return Returns {@code true} if loading and {@code false} otherwise.
   */
  public boolean update(long timePassedMillis) {
    // The supplier is polled every update, so its value may change between frames.
    boolean loading = isLoading.get();
    if (loading) {
      // A zero accumulator marks the first loading frame; a real interval of exactly zero also
      // restarts at one dot.
      if (loadingSince == 0) {
        loadingNumPoints = 1;
        textChanged = true;
      }
      loadingSince += timePassedMillis;
      // One dot is added per full second, keeping the remainder: 400 ms then 700 ms gives 1100, so
      // two dots with 100 ms carried over.
      if (loadingSince > 1000) {
        loadingSince -= 1000;
        loadingNumPoints++;
        // With the default maximum of 3 the dots cycle 1, 2, 3, 1.
        if (loadingNumPoints > maxNumPoints) {
          loadingNumPoints = 1;
        }
        textChanged = true;
      }
    } else {
      // The text is only rebuilt when dots were shown, so staying idle does not rebuild an empty
      // string every frame.
      textChanged |= loadingNumPoints != 0;
      loadingSince = 0;
      loadingNumPoints = 0;

    }
    return loading;
  }

  @Override
  public String toString() {
    return get();
  }

  /**
   * Returns the {@link String} that should be currently be shown.
   *
   * @return The {@link String} made of the current number of points.
   */
  public String get() {
    // The string is rebuilt lazily and cached until update marks it changed.
    if (textChanged) {
      textChanged = false;

      char[] cs = new char[loadingNumPoints];
      Arrays.fill(cs, '.');
      text = new String(cs);
    }
    return text;
  }

}
