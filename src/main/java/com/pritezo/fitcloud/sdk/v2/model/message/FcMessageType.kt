/*
 * Defines the integer codes for the kinds of message exchanged with a device, as an IntDef
 * annotation with BINARY retention. Lint checks annotated Int values against the list, but nothing
 * checks them at run time. Early features take a block of ten each: 1 to 4 basic, 11 to 14
 * telephony, 21 to 23 camera, 31 to 36 media, 41 to 44 config and 51 to 52 music. Later features
 * fill 61 to 135, and a separate five-digit block runs from 10001 to 10016. Only the names listed
 * in the @IntDef are accepted where @FcMessageType is required.
 */
package com.pritezo.fitcloud.sdk.v2.model.message

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * No flag is set, so each value is one exact code and never bits to combine. Declaring a constant
 * in the companion does not add it to this accepted set; it must also be named here.
 */
@IntDef(
    FcMessageType.FIND_PHONE,
    FcMessageType.STOP_FIND_PHONE,
    FcMessageType.STOP_FIND_DEVICE,
    FcMessageType.STOP_MEASURE,

    FcMessageType.CAMERA_TAKE_PHOTO,
    FcMessageType.CAMERA_WAKE_UP,
    FcMessageType.CAMERA_EXIT,

    FcMessageType.TELEPHONY_HANG_UP,
    FcMessageType.TELEPHONY_HANG_UP_SMS,
    FcMessageType.TELEPHONY_SEND_SMS,
    FcMessageType.TELEPHONY_RECEIVE,

    FcMessageType.MEDIA_PLAY_PAUSE,
    FcMessageType.MEDIA_NEXT,
    FcMessageType.MEDIA_PREVIOUS,
    FcMessageType.MEDIA_VOLUME_UP,
    FcMessageType.MEDIA_VOLUME_DOWN,
    FcMessageType.MEDIA_SILENT_MODE,

    FcMessageType.SCHEDULE_CHANGED,
    FcMessageType.EXERCISE_GOAL_CHANGED,
    FcMessageType.ALARM_CHANGED,
    FcMessageType.CONFIG_CHANGED,
    FcMessageType.MUSIC_STATE,
    FcMessageType.MUSIC_INFO,

    FcMessageType.REQUEST_CRICKET_MATCH,
    FcMessageType.REQUEST_PHOTOVOLTAIC_STATION,
    FcMessageType.SOS,

    FcMessageType.ALI_AGENT_WAKE_UP,
    FcMessageType.QIBLA,
    FcMessageType.HIJRI_CALENDAR,
    FcMessageType.LOVERS_SEND_MESSAGE,
    FcMessageType.SWITCH_CAMERA_MESSAGE,

    FcMessageType.PRAYER_SWITCH_CHANGE,
    FcMessageType.TRANSLATE_LANG_SET,
    FcMessageType.TRANSLATE_RECORD_START,
    FcMessageType.TRANSLATE_RECORD_STOP,
    FcMessageType.CHAT_RECORD_SPLIT,
    FcMessageType.CHAT_RECORD_START,
    FcMessageType.CHAT_RECORD_STOP,
    FcMessageType.CHAT_TRANSFER_START,

    FcMessageType.CHAT_TRANSFER_STOP,
    FcMessageType.MSG_GOMORE,
    FcMessageType.SWITCH_AI_CHAT_MODEL_MESSAGE,
    FcMessageType.TRANSFER_PLAYER_CONTROLLER_MESSAGE,
    FcMessageType.SPEECH_AIGC_ASR_RECORD_START,
    FcMessageType.SPEECH_AIGC_ASR_RECORD_STOP,
    FcMessageType.SPEECH_AIGC_TEXT_RESULT,
    FcMessageType.SPEECH_AIGC_USE_IMAGE,

    FcMessageType.SPEECH_AIGC_NOT_USE_IMAGE,
    FcMessageType.AI_HEALTH_RESULT_MAX_SIZE,
    FcMessageType.AI_DIET_RESULT_MAX_SIZE,
    FcMessageType.SWITCH_SMART,
    FcMessageType.AMULET_LUCK,
    FcMessageType.WATCH_AMULET,
    FcMessageType.LOVER_AMULET,
    FcMessageType.STRAT_OTA_AUDIO,

    FcMessageType.YOGA_AUDIO_INFO,
    FcMessageType.WATCH_LOVER_AMULET,
    FcMessageType.EVENT_RECORDING_FILE_DELETE,
    FcMessageType.EVENT_RECORDING_FILE_ADDED,
    FcMessageType.SLEEP_START,
    FcMessageType.HEART_RATE_ALARM,
    )
@Retention(AnnotationRetention.BINARY)
annotation class FcMessageType {

    companion object {

        //region Basic Type

        const val FIND_PHONE = 1

        const val STOP_FIND_PHONE = 2

        const val STOP_FIND_DEVICE = 3

        const val STOP_MEASURE = 4

        //endregion

        //region Camera Type

        const val CAMERA_TAKE_PHOTO = 21
        const val CAMERA_WAKE_UP = 22
        const val CAMERA_EXIT = 23

        //endregion

        //region Telephony Type

        const val TELEPHONY_HANG_UP = 11
        /**
         * Telephony uses 11 to 14, below the camera codes declared above it, so declaration order
         * does not follow value order.
         */
        const val TELEPHONY_HANG_UP_SMS = 12
        const val TELEPHONY_SEND_SMS = 13
        const val TELEPHONY_RECEIVE = 14

        //endregion

        //region Media Type

        const val MEDIA_PLAY_PAUSE = 31
        const val MEDIA_NEXT = 32
        const val MEDIA_PREVIOUS = 33
        const val MEDIA_VOLUME_UP = 34
        const val MEDIA_VOLUME_DOWN = 35
        const val MEDIA_SILENT_MODE = 36

        //endregion

        //region Config Changed

        const val SCHEDULE_CHANGED = 43 //日程发生变化
        /**
         * The config block is out of order: SCHEDULE_CHANGED 43 and EXERCISE_GOAL_CHANGED 44 come
         * first, then ALARM_CHANGED 42 and CONFIG_CHANGED 41. All four values, 41 to 44, are
         * taken.
         */
        const val EXERCISE_GOAL_CHANGED = 44

        const val ALARM_CHANGED = 42 //闹钟发生变化
        const val CONFIG_CHANGED = 41 //手表上某个配置发生变化

        const val MUSIC_STATE = 51
        const val MUSIC_INFO = 52

        /**
         * The cricket and photovoltaic requests take 82 and 81. They sit between ALI_AGENT_WAKE_UP
         * 71 and the 91 to 97 event codes declared further down.
         */
        const val REQUEST_CRICKET_MATCH = 82 //请求板球赛事
        const val REQUEST_PHOTOVOLTAIC_STATION = 81 //请求光伏电站数据

        const val SOS = 61 //通知手表启动SOS功能

        const val ALI_AGENT_WAKE_UP = 71
        /**
         * 111 to 114 are declared in reverse order, and 109 and 110 belong to no constant in this
         * annotation.
         */
        const val QIBLA = 114 // 朝拜方向命令
        const val HIJRI_CALENDAR = 113 // 同步希杰尔历日历
        const val LOVERS_SEND_MESSAGE = 111 // 情人手环拍一拍发信息
        const val SWITCH_CAMERA_MESSAGE = 112

        const val PRAYER_SWITCH_CHANGE = 108
        const val TRANSLATE_LANG_SET = 107
        const val TRANSLATE_RECORD_START = 105
        const val TRANSLATE_RECORD_STOP = 106
        /**
         * 100 to 108 appear in mixed order: prayer 108, translate 107, 105 and 106, then chat 100
         * to 104. Each value in that span is used exactly once.
         */
        const val CHAT_RECORD_SPLIT = 100  // 翻译语音录音分段
        const val CHAT_RECORD_START = 101  // 翻译语音录音开始
        const val CHAT_RECORD_STOP = 102  // 翻译语音录音结束
        const val CHAT_TRANSFER_START = 103  // 聊天代传开始
        const val CHAT_TRANSFER_STOP = 104  // 聊天代传结束

        const val MSG_GOMORE = 115

        // 动表设置不同模型
        const val SWITCH_AI_CHAT_MODEL_MESSAGE = 116
        const val TRANSFER_PLAYER_CONTROLLER_MESSAGE = 117
        const val SPEECH_AIGC_ASR_RECORD_START = 118
        const val SPEECH_AIGC_ASR_RECORD_STOP = 119
        const val SPEECH_AIGC_TEXT_RESULT = 120
        const val SPEECH_AIGC_USE_IMAGE = 121
        const val SPEECH_AIGC_NOT_USE_IMAGE = 122
        const val AI_HEALTH_RESULT_MAX_SIZE = 123
        /**
         * Two pairs are swapped against line order: AI_DIET_RESULT_MAX_SIZE 125 comes before
         * SWITCH_SMART 124, and WATCH_AMULET 128 comes before LOVER_AMULET 127.
         */
        const val AI_DIET_RESULT_MAX_SIZE = 125
        const val SWITCH_SMART = 124
        const val AMULET_LUCK = 126 // 转运符信息中的幸运值下发
        const val WATCH_AMULET = 128 // 转运符护身符页面
        const val LOVER_AMULET = 127 // 情人手环护身符页面
        const val STRAT_OTA_AUDIO = 129 // 开始OTA语音通知
        const val YOGA_AUDIO_INFO = 130 // 瑜伽音频信息功能获取
        const val WATCH_LOVER_AMULET = 131
        const val EVENT_RECORDING_FILE_DELETE = 132
        const val EVENT_RECORDING_FILE_ADDED = 133
        const val SLEEP_START = 134 // 代表可以开始了

        const val HEART_RATE_ALARM = 135 //心率报警

        const val EVENT_BATTERY = 91
        const val EVENT_SPORT_FINISH = 92
        const val EVENT_DIAL_SWITCH = 93
        const val EVENT_HEART_RATE_MEASURE = 94
        const val EVENT_DELETE_DIAL = 95
        const val EVENT_LOW_BATTERY_REMIND = 97
        const val SPORT_STATE_CHANGED = 96

        /**
         * Codes from 10001 start their own range, far above the highest device code below it, 135,
         * so the two ranges cannot collide.
         */
        const val AUDIO_DEVICE_ADDRESS = 10001

        const val PERIPHERAL_REQUEST = 10002
        const val SPORT_REAL_TIME_STATUS = 10003
        const val SPORT_REAL_TIME_DATA = 10004
        /*- Request location -*/
        const val REQUEST_GPS_LOCATION_INFO = 10005

        const val EXIT_NAVI = 10006
        const val EARPHONE_EQ_MODE = 10007 // 操控EQ
        const val EARPHONE_NR_MODE = 10008 // 操控NR
        const val EARPHONE_LOW_DELAY_MODE = 10009 // 操控低延迟模式

        const val EARPHONE_EARPHONE_INFO = 10010 // 获取耳机信息

        const val EARPHONE_FIND_STATE = 10011 // 操控查找状态
        const val EARPHONE_AI_CHAT_STATE = 10012 // 操控AI Chat状态

        const val EVENT_MUSIC_FILE_CHANGE = 10013

        /**
         * 10014 is skipped between EVENT_MUSIC_FILE_CHANGE 10013 and REQUEST_APP_AI_AUDIO_STATE
         * 10015.
         */
        const val REQUEST_APP_AI_AUDIO_STATE = 10015
        const val RECORD_PAUSE = 10016
    }
}
