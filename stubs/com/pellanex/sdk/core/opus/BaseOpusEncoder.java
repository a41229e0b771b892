package com.pellanex.sdk.core.opus;

/** Stand-in for the vendor SDK's pluggable Opus encoder: encodes a 16-bit PCM file into an Opus file. */
public abstract class BaseOpusEncoder {
    public abstract void encodeFile(String contentId, String pcmPath, String opusPath);
}
