package com.daltenix.eyeEar.steam

/** The microphone recorder of the speech session: the one of the ctc package. */
typealias MicroRecordStream = com.daltenix.ctc.stream.MicroRecordStream
