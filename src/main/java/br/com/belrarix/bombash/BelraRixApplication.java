package br.com.belrarix.bombash;

import android.app.Application;

import app.dalranex.CrashReporter;

public final class BelraRixApplication extends Application {
    @Override public final void onCreate() {
        super.onCreate();
        // Uma falha é guardada como diagnóstico "native-crash" e segue para o handler anterior.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, Thread.getDefaultUncaughtExceptionHandler()));
    }
}
