/*
 * Contract for sending a batch of files of one FileType2 category, located by the given File and
 * described by FcFileInfo entries, with results reported as a stream of FcFileTransferEvent
 * values.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.retriever;

import com.pritezo.fitcloud.sdk.internal.ability.file.FileType2;
import com.pritezo.fitcloud.sdk.model.file.FcFileInfo;
import com.pritezo.fitcloud.sdk.model.file.FcFileTransferEvent;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.util.List;

public interface FileTransferer {
    Observable<FcFileTransferEvent> transfer(FileType2 type, File path, List<FcFileInfo> infoList);
}
