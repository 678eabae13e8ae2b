/*
 * Runs the app as an interactive session. main hands the nested Session test to JUnit, and
 * Robolectric's runner executes it inside its sandbox. The test reads commands from standard
 * input, forwards each one to an AppHost, and prints the resulting screen. Any failure trace is
 * printed to standard error and becomes a nonzero exit code.
 */
package com.lorrerel.fahd_arif2020;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The start command: runs the app on the host (AppHost) and takes a user's input from standard input,
 * one command a line, printing what the screen shows after each:
 * <pre>
 *   tap N                 tap list row N (rows are numbered from 0, as printed)
 *   click ID              click the view with that id name (play, pause, next, prev, indicator_shuffle, ...)
 *   seek ID N             drag the seek bar ID to N
 *   long N TITLE          long-press row N and choose the context-menu item TITLE
 *   menu TITLE            choose the options-menu item TITLE (submenu items too)
 *   button TEXT           press the open dialog's button TEXT (permission dialogs: Allow, Deny)
 *   back | rotate | wait S | shot FILE.png | quit
 * </pre>
 */
public final class AppRunner {
    private AppRunner() {
    }

    public static void main(String[] args) {
        // Session runs through JUnit so that its RunWith annotation applies and Robolectric sets
        // up the sandbox that AppHost runs in.
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the session test passed, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One run of the app, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Session {
        @Test
        public void run() throws Exception {
            AppHost app = AppHost.launch().waitSeconds(1);
            System.out.print(app.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                // The split makes at most three words, so the last word keeps its inner spaces:
                // "long 2 Add to list" gives long, 2 and "Add to list".
                String[] words = line.trim().split("\\s+", 3);
                // rest holds everything after the command word, and it is empty for a one-word
                // line such as "back".
                String rest = line.trim().contains(" ") ? line.trim().substring(words[0].length()).trim() : "";
                System.out.println("> " + line.trim());
                try {
                    switch (words[0]) {
                        case "tap": app.tapRow(Integer.parseInt(rest)); break;
                        case "click": app.click(rest); break;
                        // A line with too few words throws ArrayIndexOutOfBoundsException here,
                        // and a bad number throws NumberFormatException; the catch below reports
                        // both.
                        case "seek": app.seek(words[1], Integer.parseInt(words[2])); break;
                        case "long": app.longPressRow(Integer.parseInt(words[1]), words[2]); break;
                        case "menu": app.menu(rest); break;
                        case "button": app.dialogButton(rest); break;
                        case "back": app.back(); break;
                        case "rotate": app.rotate(); break;
                        case "wait": app.waitSeconds(Double.parseDouble(rest)); break;
                        case "shot": app.screenshot(new File(rest)); System.out.println("saved " + rest); break;
                        // Returning ends the test as a pass.
                        case "quit": return;
                        // Blank and unknown lines use continue, so they skip the wait and the
                        // screen print.
                        case "": continue;
                        default: System.out.println("unknown input: " + words[0]); continue;
                    }
                } catch (RuntimeException e) {
                    // The message is printed and the loop goes on, so one bad command does not end
                    // the session.
                    System.out.println("! " + e.getMessage());
                }
                // The half-second wait gives the app time to act on the command before the screen
                // is read.
                app.waitSeconds(0.5);
                System.out.print(app.screen());
            }
        }
    }
}
