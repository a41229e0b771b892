package com.daltenix.ctc.helper.speech

/**
 * The Microsoft speech session of one simultaneous interpretation task. The task drives the SDK's
 * recognizer itself; this object only marks that the task's session has been set up.
 */
class MsSpeechSession
