package com.ixledex.ui.widget;

// ============================================================================

/** Traversal interface for nested {@link Widget} processing. */
public interface WidgetTraversal
{
  // Inner Types:
  //..................................................................................................................................

  /** Status of a single traversal step, used to control the hierarchy iteration. */
  public enum Status
  {
    // Enum:
    //................................................................................................................................

    /** Traverse child hierarchy of the current {@link Widget}. */
    DEEP_TRAVERSAL,

    /** Traverse next {@link Widget} in the current hierarchy level. */
    TRAVERSAL,

    /** End the traversal process and do not execute any other traversal step. */
    END;
  }

  // Public Methods:
  //..................................................................................................................................

  /**
   * Process the given {@link Widget} and return the {@link Status} of
   * what the iterator will do after this step.
   *
   * @param node - The {@link Widget} which will be processed.
   * @return The iterator status.
   */
  public Status traverse( final Widget node );
}
