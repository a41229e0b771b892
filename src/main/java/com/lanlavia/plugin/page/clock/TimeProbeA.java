/*
 * Provides instance helpers that read the wall clock, compare successive clock readings, throw
 * wrapped exceptions or run empty loops, plus static methods that print a fixed greeting. No
 * method reads or writes a field, so the methods share no state and can be called in any order.
 */
package com.lanlavia.plugin.page.clock;

import java.util.Date;

public class TimeProbeA {
    /**
     * Ignores args, so a null or empty array prints the same single line.
     */
    public static void printHello(String[] args) {
        System.out.println("Hello");
    }

    Date dateNow() {
        // Each call builds a new Date set to the clock at construction, so callers never share one
        // mutable instance.
        return new Date();
    }

    void throwFailure() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            // Wrapping the checked Exception lets the method omit a throws clause; callers get a
            // RuntimeException whose cause carries the message Failed.
            throw new RuntimeException(e);
        }
    }

    void checkClock() {
        long t0 = System.currentTimeMillis();
        // Each test reads the clock again: with t0 at 1000 and a second reading of 1000, this
        // branch is skipped, and a third reading of 1001 then falls through to the forward
        // message.
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void spinLoop() {
        // Runs ten empty iterations, with i from 0 to 9, and returns nothing.
        for(int i=0; i<10; i++){}
    }

    Date dateStamp() {
        return new Date();
    }

    void throwAndWrap() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void idleLoop() {
        for(int i=0; i<10; i++){}
    }

    Date dateSample() {
        return new Date();
    }

    void rethrowFailure() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void delayLoop() {
        for(int i=0; i<10; i++){}
    }

    Date dateReading() {
        return new Date();
    }

    void rethrowError() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Date dateProbe() {
        return new Date();
    }

    public static void printWelcome(String[] args) {
        System.out.println("Hello");
    }

    Date dateValue() {
        return new Date();
    }

    void throwRuntime() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void throwWrapped() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void printBanner(String[] args) {
        System.out.println("Hello");
    }

    public static void printGreeting(String[] args) {
        System.out.println("Hello");
    }
}
