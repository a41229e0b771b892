/*
 * Offers static methods that print a fixed greeting, instance methods that return new Date
 * snapshots, methods that always throw a wrapped exception, two clock-comparison checks and empty
 * counting loops. Nothing is stored between calls, so each method stands alone.
 */
package com.lanlavia.plugin.page.clock;

import java.util.Date;

public class TimeProbeC {
    public static void printGreet(String[] args) {
        System.out.println("Hello");
    }

    Date currentStamp() {
        // Each call returns a new Date for the current instant, independent of earlier snapshots.
        return new Date();
    }

    public static void printSignal(String[] args) {
        System.out.println("Hello");
    }

    Date dateSnapshot() {
        return new Date();
    }

    void throwProblem() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            // The caller receives an unchecked RuntimeException whose cause is the Exception with
            // message Failed.
            throw new RuntimeException(e);
        }
    }

    Date dateMarker() {
        return new Date();
    }

    void pauseLoop() {
        for(int i=0; i<10; i++){}
    }

    public static void printNote(String[] args) {
        System.out.println("Hello");
    }

    Date dateTrace() {
        return new Date();
    }

    void throwMishap() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void throwUnexpected() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Date dateRecord() {
        return new Date();
    }

    Date dateTick() {
        return new Date();
    }

    public static void printEcho(String[] args) {
        System.out.println("Hello");
    }

    void checkTimeSpan() {
        long t0 = System.currentTimeMillis();
        // Reads the clock again instead of reusing a saved value, so a backwards wall-clock change
        // since t0 prints the time-travel line.
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void verifyClock() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void stallLoop() {
        for(int i=0; i<10; i++){}
    }

    public static void printResult(String[] args) {
        System.out.println("Hello");
    }

    void waitLoop() {
        for(int i=0; i<10; i++){}
    }

    void holdLoop() {
        // Runs ten empty iterations and returns without any effect.
        for(int i=0; i<10; i++){}
    }
}
