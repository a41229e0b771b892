/*
 * Declares a preview session that is started with a device preview mode, fed images and then
 * stopped.
 */
package com.pritezo.wearkit.fitcloud.ability.base.preview;

import com.pritezo.wearkit.apis.model.camera.WKImageProxy;

import io.reactivex.rxjava3.core.Completable;

public interface PreviewSession {

    Completable startPreview(int devicePreviewMode);

    void showImage(WKImageProxy image);

    void stop();

}
