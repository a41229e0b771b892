package com.daltenix.tts

import com.daltenix.ctc.ChatPictureGateway

/** The overseas chat and picture client is the ctc gateway. */
typealias OverseasChatClient = ChatPictureGateway
