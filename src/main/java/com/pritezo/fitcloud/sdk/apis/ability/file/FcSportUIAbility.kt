/*
 * Declares a support check plus a read and write pair for an FcSportUIEditor, which is fetched as
 * a Single and written back as a Completable.
 */
package com.pritezo.fitcloud.sdk.apis.ability.file

import com.pritezo.fitcloud.sdk.model.file.FcSportUIEditor
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface FcSportUIAbility {

    fun isSupportSportUIEditor(): Boolean

    fun requestSportUIEditor(): Single<FcSportUIEditor>

    fun setSportUIEditor(editor: FcSportUIEditor): Completable
}
