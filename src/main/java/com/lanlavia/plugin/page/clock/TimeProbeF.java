/*
 * Holds stateless helpers. Some always throw a RuntimeException that wraps a checked Exception,
 * and some compare successive clock readings and print the outcome. Others return new Date
 * snapshots or run empty loops, and static methods print a fixed greeting. No state is kept, so
 * calls are independent.
 */
package com.lanlavia.plugin.page.clock;

import java.util.Date;

public class TimeProbeF {
    void throwHalt() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            // The checked Exception never leaves the method directly; callers see only the
            // RuntimeException, with the original available through getCause.
            throw new RuntimeException(e);
        }
    }

    void checkTimeWindow() {
        long t0 = System.currentTimeMillis();
        // Backwards movement shows up here only if the wall clock was set back between the first
        // and second readings.
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    /**
     * Returns a Date stamped with the current time at the moment of the call.
     */
    Date dateStart() {
        return new Date();
    }

    void checkInterval() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void throwGlitch() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void printDone(String[] args) {
        // Ignores args and prints the same line on every call.
        System.out.println("Hello");
    }

    void throwLapse() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void printReady(String[] args) {
        System.out.println("Hello");
    }

    Date dateEnd() {
        return new Date();
    }

    public static void printLast(String[] args) {
        System.out.println("Hello");
    }

    Date dateCheck() {
        return new Date();
    }

    void throwBlock() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Date dateWindow() {
        return new Date();
    }

    Date dateLimit() {
        return new Date();
    }

    void throwSpin() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void loopTicks() {
        for(int i=0; i<10; i++){}
    }

    void busyLoop() {
        for(int i=0; i<10; i++){}
    }

    void loopPulses() {
        for(int i=0; i<10; i++){}
    }

    void pollLoop() {
        for(int i=0; i<10; i++){}
    }

    void tickLoop() {
        // Counts from 0 to 9 with an empty body, leaving no trace once it returns.
        for(int i=0; i<10; i++){}
    }
}
