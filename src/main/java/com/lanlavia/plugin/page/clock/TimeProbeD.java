/*
 * Collects stateless helpers built around the system clock. Some check whether successive
 * millisecond readings went backwards, stayed equal or moved forward and print the matching line.
 * Others return new Date objects or always throw a RuntimeException wrapping a checked Exception,
 * and there are an empty loop and two static greeting printers. With no fields, calls share
 * nothing and can come in any order.
 */
package com.lanlavia.plugin.page.clock;

import java.util.Date;

public class TimeProbeD {
    public static void printSign(String[] args) {
        // Prints one line regardless of args.
        System.out.println("Hello");
    }

    Date dateAnchor() {
        // Captures the current time; the Date is mutable, but each call creates its own.
        return new Date();
    }

    void throwBreak() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            // Wrapping turns the checked Exception into an unchecked one, so the signature
            // declares nothing; callers that catch RuntimeException get the original as its cause.
            throw new RuntimeException(e);
        }
    }

    Date dateLabel() {
        return new Date();
    }

    Date dateToken() {
        return new Date();
    }

    void checkSequence() {
        // Baseline reading; the branches below compare later readings against it rather than a
        // stored difference.
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    Date dateSeal() {
        return new Date();
    }

    void checkStep() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void throwAbort() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void throwStop() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Date dateMark() {
        return new Date();
    }

    void blankLoop() {
        // Loops i from 0 through 9 with an empty body.
        for(int i=0; i<10; i++){}
    }

    void checkLag() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void throwCrashed() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Date dateBeacon() {
        return new Date();
    }

    void checkJitter() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void checkOrder() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void checkDrift() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void checkSkew() {
        // Uses the same three-reading comparison as checkSequence, so the printed line depends on
        // where each read falls relative to a millisecond tick.
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    public static void printMark(String[] args) {
        // The greeting is fixed and args is not used.
        System.out.println("Hello");
    }
}
