package com.pellanex.sdk.api;

/** Stand-in for the vendor SDK's VAD settings: each value left null keeps the SDK's default. */
public class VadConfig {
    public Float speechNoiseThres;
    public Integer minSpeechLength;
    public Integer silenceDetectedLength;
    public Integer rule1MinTrailingSilence;
    public Integer rule2MinTrailingSilence;
    public Integer rule3MinTrailingSilence;
    public Integer rule4MinTrailingSilence;
    public Integer rule5MinTrailingSilence;
    public Integer rule6MinTrailingSilence;
    public Boolean energyVadEnable;
    public Integer energyVadMinDb;

    public VadConfig setSpeechNoiseThres(float v) { speechNoiseThres = v; return this; }
    public VadConfig setMinSpeechLength(int v) { minSpeechLength = v; return this; }
    public VadConfig setSilenceDetectedLength(int v) { silenceDetectedLength = v; return this; }
    public VadConfig setRule1MinTrailingSilence(int v) { rule1MinTrailingSilence = v; return this; }
    public VadConfig setRule2MinTrailingSilence(int v) { rule2MinTrailingSilence = v; return this; }
    public VadConfig setRule3MinTrailingSilence(int v) { rule3MinTrailingSilence = v; return this; }
    public VadConfig setRule4MinTrailingSilence(int v) { rule4MinTrailingSilence = v; return this; }
    public VadConfig setRule5MinTrailingSilence(int v) { rule5MinTrailingSilence = v; return this; }
    public VadConfig setRule6MinTrailingSilence(int v) { rule6MinTrailingSilence = v; return this; }
    public VadConfig setEnergyVadEnable(boolean v) { energyVadEnable = v; return this; }
    public VadConfig setEnergyVadMinDb(int v) { energyVadMinDb = v; return this; }
}
