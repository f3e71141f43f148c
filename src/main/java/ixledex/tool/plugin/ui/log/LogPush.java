package ixledex.tool.plugin.ui.log;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.anim.WidgetAnimator;
import com.ixledex.ui.widget.Label;

import java.util.concurrent.CopyOnWriteArrayList;

public class LogPush extends Label implements WidgetAnimator<Label> {

  /** Time to show a single log. */
  private static final int DURATION = 3000;
  /** Time to fade. */
  private static final int FADE_DELAY = 500;
  /** Remaining time below which the next queued log is shown. */
  private static final int NEXT = 1000;

  /** Where to place this widget by default. */
  private final int hideOffsetY;
  /** Where to place this widget on show. */
  private final int showOffsetY;

  /** Time (in millis) to show log next. */
  private long nextLog;

  /** Log queue. */
  private final CopyOnWriteArrayList<String> queue;

  /**
   * Creates a new {@link LogPush}.
   */
  public LogPush() {
    this.hideOffsetY = -2;
    this.showOffsetY = 0;
    // A negative value means no log is being timed.
    this.nextLog = -1;

    // The copy-on-write list lets queue be called from other threads while update removes entries.
    this.queue = new CopyOnWriteArrayList<>();

    setStyle("labelWithBorder-default");
    addAnimator(this);
  }

  /**
   * Adds a {@link String} to the {@link LogPush}.
   *
   * @param text The text.
   */
  public final void queue(String text) {
    queue.add(text);
  }

  @Override
  public final void update(Label target, long timePassedMillis) {
    Object shown = getTextObject();
    if (shown == null) {
      // Idle, it parks off-screen and picks the next queued log; if none is queued it stays
      // cleared.
      setLocation(-1, -2);
      showNext(true);
    } else {
      // The countdown is decremented inline. Visibility rises from 0 to 1 over the first 500 ms of
      // the 3000 ms, and alpha fades over the last 500 ms.
      float visibility = MathFunc.clamp((DURATION - (nextLog -= timePassedMillis)) / (float) FADE_DELAY, 0.f, 1.f);
      float alpha = 1;
      if (visibility == 1) {
        alpha = MathFunc.clamp(nextLog / (float) FADE_DELAY, 0.f, 1.f);
      }

      int y = (int) (visibility * getHeightOnScreen()) + showOffsetY;
      setLocation(-1, y);
      setOpacity(alpha);

      // Once less than a second remains, a queued log replaces the current one early. When nothing
      // is queued, the text is only cleared after the time has run out.
      if (nextLog < NEXT) {
        showNext(nextLog >= 0 ? false : true);
      }
    }
  }

  private void showNext(boolean clearWhenEmpty) {
    if (!queue.isEmpty()) {
      boolean delayed = getTextObject() != null;
      setTextObject(queue.remove(0));
      // A log that replaces a visible one starts 500 ms in, so it appears already slid in without
      // a second slide.
      nextLog = DURATION - (delayed ? FADE_DELAY : 0);
    } else if (clearWhenEmpty) {
      setTextObject(null);
      nextLog = -1;
    }
  }

  @Override
  protected boolean onActionPerformed(UI ui, ActionEvent event) {
    boolean onActionPerformed = super.onActionPerformed(ui, event);
    // Clicking the log expires its timer, so the next update moves on to a queued log or clears
    // it.
    nextLog = 0;
    return onActionPerformed;
  }

}
