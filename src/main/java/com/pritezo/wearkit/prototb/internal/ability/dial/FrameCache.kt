package com.pritezo.wearkit.prototb.internal.ability.dial

import java.io.File
import java.io.IOException

/**
 * 帧缓存（单目录 + 引用计数）：
 * - [acquire] 的 key 与缓存一致且缓存目录非空时直接复用，引用计数 +1。
 * - 否则删除旧目录，重建 wk_w30_frames 目录并通过 extract 重新解出帧。
 * - [release] 使引用计数 -1，归零时删除缓存目录。
 */
internal object FrameCache {

    @JvmField var cacheKey: Any? = null
    @JvmField var cachedDir: File? = null
    @JvmField var refCount: Int = 0

    @Synchronized
    fun acquire(cacheDir: File, key: Any, extract: (File) -> Unit): File {
        val cur = cachedDir
        // A cache is reused only if its directory still holds files; an emptied directory forces
        // re-extraction.
        if (cur != null && key == cacheKey && cur.isDirectory && cur.list()?.isNotEmpty() == true) {
            refCount++
            return cur
        }
        cur?.deleteRecursively()
        cachedDir = null
        cacheKey = null
        refCount = 0
        val fresh = File(cacheDir, "wk_w30_frames").apply {
            deleteRecursively()
            if (!mkdirs()) throw IOException("framesDir mkdirs fail")
        }
        // If extract throws, the cache stays cleared and nothing is recorded.
        extract(fresh)
        cachedDir = fresh
        cacheKey = key
        refCount = 1
        return fresh
    }

    @Synchronized
    fun release(framesDir: File) {
        // A directory that is not the current cache instance (as returned by acquire) is ignored.
        if (framesDir !== cachedDir) return
        refCount--
        if (refCount <= 0) {
            framesDir.deleteRecursively()
            cachedDir = null
            cacheKey = null
            refCount = 0
        }
    }

    /** 抽帧（每 3 帧跳 1 帧）：30 帧 ×2/3 = 20 帧。 */
    fun removeEveryThird(frames30: List<String>): List<String> {
        return buildList {
            for (i in frames30.indices) {
                if (i % 3 == 2) continue
                add(frames30[i])
            }
        }
    }
}
