/*
 * Immutable value pairing a leftX position with a wrap flag; equals and hashCode use both fields,
 * and the copy helpers build changed instances.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial;

public final class AnimTriggerResolution {
    public final int leftX;
    public final boolean useWrap;

    public final int getLeftX() {
        return this.leftX;
    }

    public final AnimTriggerResolution copy(int leftX, boolean useWrap) {
        return new AnimTriggerResolution(leftX, useWrap);
    }

    // Copies with defaults: a set bit in mask keeps the source's value for that argument
    public static AnimTriggerResolution copy(AnimTriggerResolution source, int leftX, boolean useWrap, int mask, Object marker) {
        // Bit 0 restores the source's leftX; for example, mask 1 on source (3, true) with leftX 9
        // keeps 3.
        if ((mask & 1) != 0) {
            leftX = source.leftX;
        }

        // Bit 1 restores the source's flag, so mask 3 returns a copy equal to the source whatever
        // the arguments were.
        if ((mask & 2) != 0) {
            useWrap = source.useWrap;
        }

        // Delegates to the instance copy, which always allocates a new object, even when nothing
        // changed.
        return source.copy(leftX, useWrap);
    }

    public AnimTriggerResolution(int leftX, boolean useWrap) {
        this.leftX = leftX;
        this.useWrap = useWrap;
    }

    public final boolean getUseWrap() {
        return this.useWrap;
    }

    public final int readLeftX() {
        return this.leftX;
    }


    public final boolean isUseWrap() {
        return this.useWrap;
    }


    @Override
    public boolean equals(Object other) {
        // The same reference returns true at once; otherwise the other object must be this type
        // with matching fields.
        if (this != other) {
            if (other instanceof AnimTriggerResolution) {
                AnimTriggerResolution resolution = (AnimTriggerResolution)other;
                if (this.leftX == resolution.leftX) {
                    if (this.useWrap == resolution.useWrap) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }


    @Override
    public int hashCode() {
        // For example, leftX 4 with useWrap true gives 4 * 31 + 1 = 125; equal objects always
        // share a hash.
        int result = Integer.hashCode(this.leftX) * 31;
        int wrap = this.useWrap ? 1 : 0;
        return result + wrap;
    }


    @Override
    public String toString() {
        return "AnimTriggerResolution(leftX=" + this.leftX + ", useWrap=" + this.useWrap + ")";
    }

}
