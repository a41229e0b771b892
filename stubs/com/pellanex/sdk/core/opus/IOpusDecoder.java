/*
 * Declares a decode call, callbacks keyed by volumeId and bodyId, and listener setters.
 */
package com.pellanex.sdk.core.opus;

/** Stand-in for the vendor SDK's Opus decoder contract, which BaseOpusDecoder implements. */
public interface IOpusDecoder {
    void decode(BaseOpusDecoder.DecoderConfig cfg, int volumeId, int bodyId, byte[] encodedData);

    void onDecodedPCMData(int channelCount, int volumeId, int bodyId, byte[] pcmData);

    void fireDecoderError(int volumeId, int bodyId, int errorCode, String errorMsg);

    void fireDecoderSuccess(int volumeId, int bodyId);

    void setPCMDataListener(BaseOpusDecoder.PcmDataListener listener);

    void setDecoderStateListener(BaseOpusDecoder.DecoderStateListener listener);

    void clearListeners();
}
