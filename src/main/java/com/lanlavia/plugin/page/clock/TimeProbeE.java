/*
 * Supplies numbered variants of the same clock helpers: static methods that print a fixed line,
 * methods that return a new Date for the current time, three-reading comparisons of
 * System.currentTimeMillis, methods that always throw a wrapped exception, and empty ten-step
 * loops. There are no fields, so results depend only on the clock at call time.
 */
package com.lanlavia.plugin.page.clock;

import java.util.Date;

public class TimeProbeE {
    public static void printFirst(String[] args) {
        // Writes one line to standard output; args is ignored, so null is accepted.
        System.out.println("Hello");
    }

    Date dateFirst() {
        return new Date();
    }

    public static void printSecond(String[] args) {
        System.out.println("Hello");
    }

    void checkRate() {
        long t0 = System.currentTimeMillis();
        // Each branch condition reads the clock anew. For t0 1000, a second reading of 999 prints
        // the time-travel line, second and third readings of 1000 print the still line, and any
        // later reading prints the forward line.
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    Date dateSecond() {
        return new Date();
    }

    void checkBeat() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    public static void printThird(String[] args) {
        System.out.println("Hello");
    }

    Date dateThird() {
        return new Date();
    }

    void checkPace() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void throwThird() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            // Every call ends here by throwing an unchecked wrapper whose cause holds the Failed
            // message.
            throw new RuntimeException(e);
        }
    }

    Date dateFourth() {
        return new Date();
    }

    void checkTick() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void throwSecond() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Date dateFifth() {
        return new Date();
    }

    void throwFifth() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void printFourth(String[] args) {
        System.out.println("Hello");
    }

    Date dateSixth() {
        return new Date();
    }

    void countLoop() {
        // Runs ten empty iterations and gives no result or side effect.
        for(int i=0; i<10; i++){}
    }

    void runLoop() {
        for(int i=0; i<10; i++){}
    }

    void sweepLoop() {
        // Like countLoop and runLoop, i runs from 0 to 9 and the method then returns.
        for(int i=0; i<10; i++){}
    }
}
