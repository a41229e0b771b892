/*
 * Converts file-transfer results from the SDK into wearkit types: file info, transfer events and
 * exceptions. The to* and convert* methods delegate to the map* methods, except toWkFileInfo,
 * which builds the same value as mapFileInfo directly. Exception mapping here covers only
 * unsupported-feature and file-transfer errors, a narrower set than ExceptionConverter, and
 * returns any other throwable unchanged.
 */
package com.pritezo.wearkit.fitcloud.ability.file;

import com.pritezo.fitcloud.sdk.exception.FcFileTransferException;
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException;
import com.pritezo.fitcloud.sdk.model.file.FcFileInfo;
import com.pritezo.fitcloud.sdk.model.file.FcFileTransferEvent;
import com.pritezo.wearkit.apis.exception.WKFileTransferException;
import com.pritezo.wearkit.apis.exception.WKUnsupportedException;
import com.pritezo.wearkit.apis.model.file.WKFileInfo;
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent;

import kotlin.NoWhenBranchMatchedException;

public final class FileTransferMapper {

    public static Throwable convertException(Throwable fcException) {
        Throwable wkException = mapException(fcException);
        if (wkException == fcException) {
            return fcException;
        } else {
            return wkException;
        }
    }

    public static WKFileInfo toWkFileInfo(FcFileInfo fcFileInfo) {
        return new WKFileInfo(fcFileInfo.getPath(), fcFileInfo.getSize());
    }

    public static WKFileTransferEvent toWkTransferEvent(FcFileTransferEvent fcEvent) {
        return mapTransferEvent(fcEvent);
    }

    public static Throwable mapException(Throwable fcException) {
        if (fcException instanceof FcUnSupportFeatureException) {
            // Keeps the SDK message but passes null as the cause, so the original stack trace is
            // not attached. The file-transfer branch below instead keeps the original as the
            // cause, together with its error code.
            return new WKUnsupportedException(fcException.getMessage(), null);
        } else if (fcException instanceof FcFileTransferException) {
            return new WKFileTransferException(((FcFileTransferException) fcException).getErrorCode()
                    , fcException.getMessage(), fcException);
        } else {
            return fcException;
        }
    }

    public static WKFileInfo mapFileInfo(FcFileInfo fcFileInfo) {
        return new WKFileInfo(fcFileInfo.getPath(), fcFileInfo.getSize());
    }

    /**
     * Maps three event kinds field by field: progress (index, count, progress, speed), one file
     * completed (index, count, device and save paths, extra JSON) and all completed (the path
     * lists). Any other subtype throws NoWhenBranchMatchedException, so every new event kind needs
     * its own branch here.
     */
    public static WKFileTransferEvent mapTransferEvent(FcFileTransferEvent fcEvent) {
        WKFileTransferEvent wkEvent;
        if (fcEvent instanceof FcFileTransferEvent.OnFileProgress) {
            wkEvent = new WKFileTransferEvent.OnFileProgress(
                    ((FcFileTransferEvent.OnFileProgress) fcEvent).getIndex(),
                    ((FcFileTransferEvent.OnFileProgress) fcEvent).getCount(),
                    ((FcFileTransferEvent.OnFileProgress) fcEvent).getProgress(),
                    ((FcFileTransferEvent.OnFileProgress) fcEvent).getSpeed()
            );
        } else if (fcEvent instanceof FcFileTransferEvent.OnFileCompleted) {
            wkEvent = new WKFileTransferEvent.OnFileCompleted(
                    ((FcFileTransferEvent.OnFileCompleted) fcEvent).getIndex(),
                    ((FcFileTransferEvent.OnFileCompleted) fcEvent).getCount(),
                    ((FcFileTransferEvent.OnFileCompleted) fcEvent).getDevicePath(),
                    ((FcFileTransferEvent.OnFileCompleted) fcEvent).getSavePath(),
                    ((FcFileTransferEvent.OnFileCompleted) fcEvent).getExtraJson()
            );
        } else if (fcEvent instanceof FcFileTransferEvent.OnAllCompleted) {
            wkEvent = new WKFileTransferEvent.OnAllCompleted(
                    ((FcFileTransferEvent.OnAllCompleted) fcEvent).getDevicePaths(),
                    ((FcFileTransferEvent.OnAllCompleted) fcEvent).getSavePaths()
            );
        } else {
            throw new NoWhenBranchMatchedException();
        }
        return wkEvent;
    }
}
