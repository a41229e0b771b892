/*
 * Answers each B2b lookup with no work per call: getHsdAbility returns a field set once per
 * provider, and the other getters pass this provider into B2b.DefaultImpls.
 */
package com.pritezo.wearkit.shenju.ability.b2b;

import com.pritezo.wearkit.apis.ability.b2b.B2b;
import com.pritezo.wearkit.apis.ability.b2b.HsdAbility;
import com.pritezo.wearkit.apis.ability.b2b.TitanAbility;
import com.pritezo.wearkit.apis.ability.b2b.UGreenAbility;

/**
 * {@link B2b} implementation; Titan and UGreen abilities fall back to the interface defaults.
 */
public final class B2bAbilityProvider implements B2b {

    /**
     * Public, so callers can bypass getHsdAbility; both paths give this same object.
     */
    public final HsdAbility hsdAbility = new UnsupportedHsdAbility();

    @Override
    public HsdAbility getHsdAbility() {
        return hsdAbility;
    }

    @Override
    public TitanAbility getTitanAbility() {
        return B2b.DefaultImpls.getTitanAbility(this);
    }

    @Override
    public UGreenAbility getUgreenAbility() {
        return B2b.DefaultImpls.getUgreenAbility(this);
    }
}
