/*
 * Defines eight string names for application channels and returns them together.
 */
package com.pritezo.wearkit.prototb.internal.constant;

/**
 * Application Channel
 */
public class Channel2 {

    public static final String OTA = "ota";

    public static final String DIALS_PUSH = "dials_push";

    public static final String MUSIC = "music";

    public static final String SPORT = "sport";

    public static final String LOG = "log";

    public static final String MAP = "map";

    public static final String EPO = "epo";

    public static final String DATA = "data";


    /**
     * Builds a new array of all eight names on each call; any channel added above must also be
     * added here to be listed.
     */
    public static String[] getAllChannels() {
        return new String[]{OTA, DIALS_PUSH, MUSIC, SPORT, LOG, MAP, EPO, DATA};
    }

}
