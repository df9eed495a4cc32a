/*
 * Records an uncaught exception as a "native-crash" diagnostic, using the exception's simple class
 * name, its message and one stack frame per line, then passes the error to the handler it
 * replaced.
 */
package app.dalranex;

import android.os.Process;

import br.com.belrarix.bombash.BelraRixApplication;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;
    public final BelraRixApplication app;

    public CrashReporter(BelraRixApplication app, Thread.UncaughtExceptionHandler defaultHandler) {
        this.app = app;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        try {
            StringBuilder trace = new StringBuilder();
            for (StackTraceElement element : error.getStackTrace()) trace.append(element).append('\n');
            PanelClient.getInstance(app).recordDiagnostic(error.getClass().getSimpleName() + ": " + error.getMessage(), trace.toString(), "native-crash", true);
        } catch (Throwable ignored) {
        }
        // A failure while recording is swallowed, so the crash still reaches the previous handler;
        // with no previous handler the process kills itself.
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, error);
        else Process.killProcess(Process.myPid());
    }
}
