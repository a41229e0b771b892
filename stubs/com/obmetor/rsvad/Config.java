package com.obmetor.rsvad;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the RSVad SDK's tuning values; toString() gives the JSON the engine is set up with. */
public class Config {
    public float speech_noise_thres = 0.9f;
    public int min_speech_length = 240;
    public int silence_detected_length = 900;
    public int rule1_min_trailing_silence = 900;
    public int rule2_min_trailing_silence = 900;
    public int rule3_min_trailing_silence = 900;
    public int rule4_min_trailing_silence = 900;
    public int rule5_min_trailing_silence = 900;
    public int rule6_min_trailing_silence = 900;
    public boolean energy_vad_enable = false;
    public int energy_vad_min_db = -45;

    @Override
    public String toString() {
        try {
            return new JSONObject()
                    .put("speech_noise_thres", (double) speech_noise_thres)
                    .put("min_speech_length", min_speech_length)
                    .put("silence_detected_length", silence_detected_length)
                    .put("rule1_min_trailing_silence", rule1_min_trailing_silence)
                    .put("rule2_min_trailing_silence", rule2_min_trailing_silence)
                    .put("rule3_min_trailing_silence", rule3_min_trailing_silence)
                    .put("rule4_min_trailing_silence", rule4_min_trailing_silence)
                    .put("rule5_min_trailing_silence", rule5_min_trailing_silence)
                    .put("rule6_min_trailing_silence", rule6_min_trailing_silence)
                    .put("energy_vad_enable", energy_vad_enable)
                    .put("energy_vad_min_db", energy_vad_min_db)
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
