package com.daltenix.eyeEar.data

// 上报数据的数据类
data class ReportData(
    /**
     * 设备 id
     */
    val deviceId: String,
    /**
     * 设备mac地址
     */
    val mac: String,
    /**
     * 设备sn
     */
    val sn: String,
    /**
     * 对话id
     */
    val sessionId: String,
    /**
     * 设备请求的类型
     */
    val type: String,
    /**
     * 通道
     */
    val channelId: String,
    /**
     * 本次会话所属的功能类型
     */
    val func: String,
    /**
     *   模型服务类型
     */
    val serviceType: String,
    /**
     *      模型类型
     */
    val modelType: String,
    val appId: String,
    /**
     *    本次问答用的时长
     */
    var timeLen: Int,
    /**
     *   本次用了多少字符
     */
    var takeChar: Int,
    /**
     *   大模型输入token量
     */
    var inToken: Int,
    /**
     *   大模型输出token量
     */
    var outTokin: Int,
    /**
     *     开始时间
     */
    var startTime: Long,
    /**
     *    结束时间
     */
    var endTime: Long,

    /**
     *  应用版本号
     */
    val appversion: String,

    /**
     *  包名称
     */
    val packName: String,
    /**
     * 扩展字段
     */
    val extHmData: String,



)
