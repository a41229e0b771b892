/*
 * Defines the store that a StickerManager subclass plugs in; its two iterators walk the same
 * stickers in opposite layer order.
 */
package com.github.rennelio.tool.sticker

/**
 * 贴纸的存储方式，由 [StickerManager] 的子类决定（例如按层级排序）
 */
interface IStickerCollection<T : ISticker> {

    fun collectionAdd(sticker: T)

    fun collectionRemove(sticker: T)

    fun collectionClear()

    fun collectionSize(): Int

    /**
     * 从最下层到最上层
     */
    fun collectionIterator(): Iterator<T>

    /**
     * 从最上层到最下层
     */
    fun collectionDescendingIterator(): Iterator<T>
}
