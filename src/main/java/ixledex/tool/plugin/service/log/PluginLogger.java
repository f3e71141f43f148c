/*
 * Routes plugin logging to the console and the plugin UI. Once attachLogger installs the inner
 * output stream, each library log write is drained, appended to the UI log and echoed to standard
 * output. Separate helpers time an action, print debug text only in DEV builds, and push formatted
 * LogMessage lines to the UI message area.
 */
package ixledex.tool.plugin.service.log;

import ixledex.tool.plugin.PluginTool;

import com.ixledex.io.log.Log;
import com.ixledex.io.log.LogOutputStream;
import com.ixledex.util.TimerSystem;

import java.util.function.Supplier;

public class PluginLogger {
    private final PluginTool tool;

    /**
     * Fires only after attachLogger attaches it to Log; getAndClearLog empties the buffer, so each
     * chunk is forwarded once.
     */
    private final LogOutputStream outputStream = new LogOutputStream() {

        @Override
        public void onLog() {
            final String line = outputStream.getAndClearLog();
            appendLog(line);
            System.out.print(line);
        }
    };

    public PluginLogger(final PluginTool tool) {
        this.tool = tool;
    }

    public void attachLogger() {
        // Attaches only while Log still writes to System.out, leaving any other output in place;
        // console output is kept because onLog prints as well.
        if (Log.getOutput() == System.out) {
            Log.attachOutput(outputStream);
        }
    }

    public void logException(final LogMessage msg, final Throwable ex) {
        Log.printStack(ex);
        log(msg, ex.toString());
    }

    public <T> T logAction(final String msg, final Supplier<T> action) {
        final TimerSystem timer = tool.getTimer();
        final long startTime = timer.getTimeMillis();
        try {
            // The finally block logs the duration even when the action throws; 1530 ms prints as
            // 1.53 s.
            return action.get();
        } finally {
            Log.printf("[ACTION] %s in %.2f s\n", msg, (float) (timer.getTimeMillis() - startTime) / 1000f);
        }
    }

    public void logDebug(final String str, final Object... arguments) {
        if (PluginTool.DEV) {
            Log.printf(str, arguments);
        }
    }

    public void pushLog(final Object msg) {
        tool.getPluginUi().pushMessage(msg.toString());
    }

    private void appendLog(final Object msg) {
        tool.getPluginUi().appendLog(msg.toString());
    }

    public void log(final LogMessage msg, final String val) {
        // A null value is formatted as an empty string, so FileOpening with null shows "File:
        // opening ".
        pushLog(String.format(msg.getDisplayString(), val == null ? "" : val));
    }

    public enum LogMessage {
        FileOpening("File: opening %s"), FileError("File: error %s"), FileClose("File: closing %s"), Message("Message: %s"), Warning(
            "Warning: %s"), Error("Error: %s");

        private final String displayString;

        private LogMessage(final String displayString) {
            this.displayString = displayString;
        }

        public String getDisplayString() {
            return displayString;
        }
    }

}
