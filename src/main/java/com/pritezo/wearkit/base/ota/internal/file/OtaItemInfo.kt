package com.pritezo.wearkit.base.ota.internal.file

/**
 * Ota文件信息
 *
 * @property fileType 文件类型
 * @property packType 包类型
 * @property index 文件索引
 * @property offset 文件偏移
 * @property size 文件长度
 * @property storageAddr 存储地址
 * @property version 版本
 * @property name 文件名
 */
class OtaItemInfo(
    val fileType: Int,
    val packType: Int,
    val index: Int,
    val offset: Int,
    val size: Int,
    val storageAddr: Int,
    val version: Int,
    val name: String
)
