/*
 * Hosts an Android screen whose only lifecycle work is inflating a layout in onCreate. The other
 * members are instance helpers matching the probe classes' clock checks, Date snapshots, wrapped
 * throws and empty loops, plus static greeting printers. None of them touch fields or views, so
 * they can run in any order and do not depend on onCreate having run.
 */
package com.lanlavia.plugin.page.clock;

import android.app.Activity;
import android.os.Bundle;

import com.pritezo.aibuds.R;

import java.util.Date;

public class TimeProbeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first, because the platform throws SuperNotCalledException when an activity's
        // onCreate omits the superclass call.
        super.onCreate(savedInstanceState);
        // Inflates the layout resource into the window; views from it can be looked up only after
        // this call.
        setContentView(R.layout.step_com_lanlavia_plugin_page_apkzkd3_activity_cfnpab1);
    }

    Date dateOpen() {
        return new Date();
    }

    void checkElapsed() {
        // t0 is the first of up to three clock readings. Each comparison below takes a new
        // reading, so the message describes those later reads rather than one measured interval.
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    Date dateResume() {
        return new Date();
    }

    void loopCounts() {
        // Counts i from 0 to 9 with an empty body and returns nothing.
        for(int i=0; i<10; i++){}
    }

    void checkPeriod() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    Date dateCreate() {
        return new Date();
    }

    void checkPause() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void checkWindow() {
        long t0 = System.currentTimeMillis();
        if (System.currentTimeMillis() < t0) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == t0) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }

    void loopSteps() {
        for(int i=0; i<10; i++){}
    }

    Date dateSync() {
        return new Date();
    }

    void loopBeats() {
        for(int i=0; i<10; i++){}
    }

    public static void printTick(String[] args) {
        System.out.println("Hello");
    }

    void loopRounds() {
        for(int i=0; i<10; i++){}
    }

    public static void printAlarm(String[] args) {
        System.out.println("Hello");
    }

    void loopTurns() {
        for(int i=0; i<10; i++){}
    }

    Date dateBoot() {
        return new Date();
    }

    void loopSpins() {
        for(int i=0; i<10; i++){}
    }

    void throwPending() {
        try {
            throw new Exception("Failed");
        } catch (Exception e) {
            // Always throws, because the caught Exception becomes the cause of an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static void printHeader(String[] args) {
        System.out.println("Hello");
    }

    Date dateFooter() {
        return new Date();
    }
}
