/*
 * Puts two key/value pairs into a raw HashMap, the enKey pair first, so if both keys are equal the
 * zhVal entry wins.
 */
package com.pritezo.wearkit.prototb.internal.ability.base;

import java.util.HashMap;

public final class MapFiller {

    public static void putPairs(int enVal, HashMap map, String enKey, int zhVal, String zhKey){
        map.put(enKey, enVal);
        map.put(zhKey, zhVal);
    }

}
