/*
 * Translates errors from the SDK or from downloads into wearkit exception types. An exception that
 * is already one of the four wearkit types passes through as it is. Each known SDK type becomes
 * its wearkit counterpart, carrying its code or response details. DFU and download failures go to
 * their own mappers, and anything else is returned unchanged. toWkException returns whatever
 * mapToWkException produces.
 */
package com.pritezo.wearkit.fitcloud.ability.file;

import com.pritezo.fitcloud.sdk.exception.FcDfuException;
import com.pritezo.fitcloud.sdk.exception.FcFileTransferException;
import com.pritezo.fitcloud.sdk.exception.FcHttpException;
import com.pritezo.fitcloud.sdk.exception.FcOperationException;
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException;
import com.pritezo.wearkit.apis.exception.WKFileTransferException;
import com.pritezo.wearkit.apis.exception.WKFileTransferExceptionKt;
import com.pritezo.wearkit.apis.exception.WKHttpException;
import com.pritezo.wearkit.apis.exception.WKOperationException;
import com.pritezo.wearkit.apis.exception.WKUnsupportedException;
import com.pritezo.wearkit.base.download.FileDownloadException;
import com.pritezo.wearkit.fitcloud.util.DfuUpgrader;

public final class ExceptionConverter {

    public static Throwable toWkException(Throwable fcException) {
        Throwable wkException = mapToWkException(fcException);
        if (wkException == fcException) {
            return fcException;
        } else {
            return wkException;
        }
    }

    public static Throwable mapToWkException(Throwable fcException) {
        Throwable remoteException;
        // The wearkit types are tested first, so an error that was already converted is returned
        // as it is instead of being wrapped again.
        if (fcException instanceof WKUnsupportedException
                || fcException instanceof WKHttpException
                || fcException instanceof WKOperationException
                || fcException instanceof WKFileTransferException) {
            remoteException = fcException;
        } else if (fcException instanceof FcUnSupportFeatureException) {
            // This conversion keeps neither the message nor the cause of the SDK exception.
            remoteException = new WKUnsupportedException();
        } else if (fcException instanceof FcOperationException) {
            remoteException = new WKOperationException(((FcOperationException) fcException).getErrorCode(), fcException);
        } else if (fcException instanceof FcHttpException) {
            // The response code and message are copied, but the SDK exception is not attached as
            // the cause.
            remoteException = new WKHttpException(((FcHttpException) fcException).getResponseCode()
                    , ((FcHttpException) fcException).getResponseMessage());
        } else if (fcException instanceof FcFileTransferException) {
            // Keeps the SDK error code and message and attaches the original as the cause.
            remoteException = new WKFileTransferException(((FcFileTransferException) fcException).getErrorCode()
                    , fcException.getMessage(), fcException);
        } else if (fcException instanceof FcDfuException) {
            remoteException = DfuUpgrader.INSTANCE.mapDfuError(fcException);
        } else if (fcException instanceof FileDownloadException) {
            remoteException = WKFileTransferExceptionKt.mapFileDownloadException((FileDownloadException) fcException);
        } else {
            remoteException = fcException;
        }
        return remoteException;
    }
}
