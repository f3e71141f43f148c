package ixledex.tool.editor;

public final class R {


  private R() {}

  public static final class drawable {
    public static final int icon = 2130771968;

    private drawable() {
    }
  }

  public static final class string {
    public static final int app_title = 2130837504;

    private string() {
    }
  }
}
