// Stand-in for the glasses/watch vendor SDK's device base class (com.base.sdk.AbUniWatch), not
// served; its one device here is com.dornerex.sdk.SJUniWatch.
package com.base.sdk;

import com.dornerex.sdk.WmSettings;

public abstract class AbUniWatch {
    public abstract WmSettings getWmSettings();
}
