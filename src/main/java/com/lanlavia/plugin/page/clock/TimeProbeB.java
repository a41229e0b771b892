/*
 * Groups helpers that sample the wall clock. Several methods compare successive readings of
 * System.currentTimeMillis and print which way time appeared to move, while others return new Date
 * snapshots or always throw a RuntimeException around a checked Exception. Static print methods
 * write a fixed line to standard output. There are no fields, so every method is independent of
 * the others and of call order.
 */
package com.lanlavia.plugin.page.clock;

import java.util.Date;

public class TimeProbeB {
    /**
     * The args array is never read, so any value, including null, gives the same output.
     */
    public static void printStatus(String[] args) {
        System.out.println("Hello");
    }

    Date sampleDate() {
        // Holds the current time in milliseconds since the epoch, taken when the Date is
        // constructed.
        return new Date();
    }

    void verifyTimeFlow() {
        long t0 = System.currentTimeMillis();
        // currentTimeMillis follows the wall clock, so a system time adjustment between the two
        // readings can make this branch true.
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void cycleLoop() {
        // Runs ten iterations, with i from 0 to 9, and has no body and no result.
        for(int i=0; i<10; i++){}
    }

    public static void printNotice(String[] args) {
        System.out.println("Hello");
    }

    void inspectTime() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    Date stampDate() {
        return new Date();
    }

    void checkTimeRun() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    Date dateSeed() {
        return new Date();
    }

    void throwFailed() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            // A RuntimeException needs no throws clause, so callers need no try/catch; the
            // original Exception stays reachable through getCause.
            throw new RuntimeException(e);
        }
    }

    void trackTime() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void throwError() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void checkTimeFlow() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    public static void printLog(String[] args) {
        System.out.println("Hello");
    }

    void checkTimeOrder() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void compareTime() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void throwFault() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void printInfo(String[] args) {
        System.out.println("Hello");
    }

    public static void printTrace(String[] args) {
        System.out.println("Hello");
    }

    void throwIssue() {
        // The throw inside try is caught at once by the catch below, so every call ends with the
        // wrapping RuntimeException.
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
