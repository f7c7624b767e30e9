/*
 * Loads the AsyncTask class by name when run; prints a stack trace if absent.
 */
package com.welrenex.android.sdk;

final class AsyncTaskProbe implements Runnable {

    @Override
    public final void run() {
        try {
            Class.forName("android.os.AsyncTask");

        } catch (final ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
