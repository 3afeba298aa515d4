/*
 * Host part (stubs/host): the app's start. Launches the launcher activity under Robolectric as
 * Android would, lets the app's own transitions run, and prints each screen it reaches with its
 * visible texts, saving a PNG of each under target/screens.
 * Run: mvn -q test-compile exec:exec@start
 */
package com.branovik.hearbysee.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(StartRun.class, "run"));
        result.getFailures().forEach(failure -> {
            System.err.println(failure.getMessage());
            System.err.println(failure.getTrace());
        });
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
