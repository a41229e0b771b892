package com.github.rennelio.tool.storage;

import java.io.File;

/**
 * An external storage volume as {@link StorageUtil#getExternalVolumeInfos} describes it.
 */
public class VolumeInfo {
    public String name;
    public File path;
    public boolean isPrimary;
    public boolean isRemovable;
    public boolean isEmulated;
    /** One of the Environment.MEDIA_* states. */
    public String state;
}
