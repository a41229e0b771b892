/*
 * Holds user, audio and request as final nested objects, set once by constructors and read by no
 * getter; a reflective JSON writer such as Gson would write field names such as voice_type as they
 * are.
 */
package com.pellanex.sdk.core.model;

/** Stand-in for the vendor SDK's body of the HTTP TTS request: user, audio settings and request. */
public class TextToSpeechRequestBean {
    private final User user;
    private final Audio audio;
    private final Request request;

    public TextToSpeechRequestBean(User user, Audio audio, Request request) {
        this.user = user;
        this.audio = audio;
        this.request = request;
    }

    public static class User {
        private final String uid;

        public User(String uid) {
            this.uid = uid;
        }
    }

    public static class Audio {
        private final String voice_type;
        private final String encoding;
        private final float speed_ratio;
        private final int rate;

        public Audio(String voiceType, String encoding, float speedRatio, int rate) {
            this.voice_type = voiceType;
            this.encoding = encoding;
            this.speed_ratio = speedRatio;
            this.rate = rate;
        }
    }

    public static class Request {
        private final String reqid;
        private final String text;
        private final String operation;

        public Request(String reqid, String text, String operation) {
            this.reqid = reqid;
            this.text = text;
            this.operation = operation;
        }
    }
}
