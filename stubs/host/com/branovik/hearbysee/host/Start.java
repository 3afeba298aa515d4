/*
 * Host part (stubs/host): the app's start. Launches the launcher activity under Robolectric as
 * Android would, lets the app's own transitions run, and prints each screen it reaches with its
 * visible texts, saving a PNG of each under target/screens.
 * Run: mvn -q test-compile exec:exec@start (with a class name as argument, it runs that class's
 * run() instead, as exec:exec@sai-example does)
 */
package com.branovik.hearbysee.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

public class Start {
    public static void main(String[] args) throws ClassNotFoundException {
        Class<?> run = args.length > 0 ? Class.forName(args[0]) : StartRun.class;
        Result result = new JUnitCore().run(Request.method(run, "run"));
        result.getFailures().forEach(failure -> {
            System.err.println(failure.getMessage());
            System.err.println(failure.getTrace());
        });
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
