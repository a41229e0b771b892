/*
 * Static helpers that find the app's external storage volumes, read their mount state, estimate
 * built-in storage size and check free space. getExternalVolumePaths derives each volume root from
 * the app-specific Music directories the Context reports. getExternalVolumeInfos looks each of
 * those roots up in StorageManager to build VolumeInfo records. The readable and writable checks
 * map an Environment state string onto mounted or read-only. hasUsableSpace prefers
 * StorageManager's allocatable-bytes accounting and falls back to the directory's usable space
 * when that path is unavailable or throws.
 */
package com.github.rennelio.tool.storage;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StorageUtil {

    /**
     * Not instantiable; the class only holds static helpers.
     */
    private StorageUtil() {}

    /**
     * Returns the root paths of the external volumes, or null if none are available.
     */
    public static File[] getExternalVolumePaths(Context context) {
        // One entry per volume the app can use; an entry can be null when that volume is not
        // currently available, which the loop skips.
        File[] dirs = context.getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
        //one is primary, others are removable
        if (dirs != null && dirs.length > 0) {
            //remove our specified folder from these dirs to get the external volume root path
            String endString = "/Android/data/" + context.getPackageName() + "/files/" + Environment.DIRECTORY_MUSIC;
            List<File> paths = new ArrayList<>();
            for(int j=0;j<dirs.length;j++){
                if (dirs[j] == null) {
                    continue;
                }
                String dirPath = dirs[j].getAbsolutePath();
                //original format :   /storage/XXXX/Android/data/your-package-name/files/Music
                //expected format :   /storage/XXXX
                int index = dirPath.indexOf(endString);
                // A path without the expected suffix has no root to recover, so it is dropped
                // rather than added unchanged.
                if (index < 0) {
                    continue;
                }
                // Example: "/storage/emulated/0/Android/data/<pkg>/files/Music" becomes
                // "/storage/emulated/0".
                dirPath = dirPath.substring(0, index);
                paths.add(new File(dirPath));
            }
            // An empty result becomes null rather than an empty array, so callers only get null or
            // at least one root.
            return paths.isEmpty() ? null : paths.toArray(new File[0]);
        }
        return null;
    }

    /**
     * Bytes per step of a size unit: binary (IEC) steps of 1024 or decimal (SI) steps of 1000.
     */
    public static final int SIZE_UNIT_IEC = 1024;
    public static final int SIZE_UNIT_SI = 1000;

    /**
     * @return {@link #SIZE_UNIT_SI}, the decimal (SI) size unit
     */
    public static int getDefaultSizeUnit() {
        return SIZE_UNIT_SI;
    }

    /**
     * Source-only lint check that restricts annotated int parameters to the two size-unit
     * constants.
     */
    @IntDef({ SIZE_UNIT_SI, SIZE_UNIT_IEC})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SizeUnit {
    }

    // Rounds the size up to the next value of the form (power of two up to 512) * (power of sizeUnit).
    private static long roundStorageSize(long size, @SizeUnit int sizeUnit) {
        // val walks 1, 2, 4 … 512 within one unit, and v is the unit multiplier (1, sizeUnit,
        // sizeUnit², …).
        long val = 1;
        long v = 1;

        // Example with SI and size 60,000,000,000: the loop passes 512 at v = 1, 1e3 and 1e6, then
        // at v = 1e9 stops at val = 64, returning 64,000,000,000. An exact value such as 1000 is
        // returned unchanged, and any size ≤ 1 returns 1 because the loop never runs.
        while (val * v < size) {
            val <<= 1;
            if (val > 512) {
                val = 1;
                v *= sizeUnit;
            }
        }

        return val * v;
    }

    /**
     * The raw total space is rounded to the closest larger magnitude.
     *
     * @return ROM size in bytes: the system directory's total space + the data directory's total space.
     */
    public static long getRomSize(@SizeUnit final int sizeUnit){
        // The two partition totals are added before rounding, so the result is one rounded figure
        // rather than two.
        return roundStorageSize(Environment.getRootDirectory().getTotalSpace() +
                Environment.getDataDirectory().getTotalSpace(), sizeUnit);
    }

    /**
     * Returns null when there are no roots or no StorageManager. Otherwise the list can still be
     * empty if no root maps to a StorageVolume.
     */
    public static List<VolumeInfo> getExternalVolumeInfos(@NonNull Context context){
        File[] dirs = getExternalVolumePaths(context);
        if (dirs == null || dirs.length <= 0) {
            return null;
        }
        final StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
            return null;
        }
        List<VolumeInfo> list = new ArrayList<>();

        for (File file : dirs) {
            // Finds the volume that contains this root; null means no match, and that root is left
            // out of the list.
            final StorageVolume sv = sm.getStorageVolume(file);
            if (sv != null) {
                VolumeInfo info = new VolumeInfo();
                info.name = sv.getDescription(context);
                info.path = file;
                info.isPrimary = sv.isPrimary();
                info.isRemovable = sv.isRemovable();
                info.isEmulated = sv.isEmulated();
                info.state = sv.getState();
                list.add(info);
            }
        }
        return list;
    }

    public static boolean isPrimaryExternalStorage(@NonNull File file) {
        boolean isPrimary;
        try {
            // Both sides are canonicalised before the string prefix test, so symlinks and relative
            // segments do not affect the comparison. getCanonicalPath can throw IOException, which
            // yields false.
            isPrimary = file.getCanonicalPath().startsWith(Environment.getExternalStorageDirectory().getCanonicalPath());
        } catch (Exception e) {
            isPrimary = false;
            e.printStackTrace();
        }
        return isPrimary;
    }

    /**
     * Returns an Environment.MEDIA_* string for the volume holding the file, which the state-based
     * overloads below interpret.
     */
    public static String getExternalStorageState(@NonNull Context context, @NonNull File file){
        return Environment.getExternalStorageState(file);
    }

    public static boolean isExternalStorageWritable(@NonNull Context context, @NonNull File file) {
        return isExternalStorageWritable(getExternalStorageState(context, file));
    }

    public static boolean isExternalStorageReadable(@NonNull Context context, @NonNull File file) {
        return isExternalStorageReadable(getExternalStorageState(context, file));
    }

    public static boolean isExternalStorageWritable(String state) {
        // Writable only when fully mounted.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isExternalStorageReadable(String state) {
        // Readable when mounted either read-write or read-only.
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    public static boolean hasUsableSpace(@NonNull Context context, @NonNull File dir, final long fileSizeInBytes) {
        // Without a StorageManager, the method goes straight to the usable-space fallback.
        final StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm != null) {
            try {
                UUID uuid = sm.getUuidForPath(dir);
                final long allocatableBytes = sm.getAllocatableBytes(uuid);
                // Allocatable bytes can include space the system would free by clearing cached
                // files, so this can succeed where plain usable space would not.
                if (allocatableBytes >= fileSizeInBytes) {
                    // On success this asks the system to make the space available for the app, not
                    // just report it. Any exception from the UUID lookup or the allocation falls
                    // through to the check below.
                    sm.allocateBytes(uuid, fileSizeInBytes);
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Fallback uses a strict comparison: a request exactly equal to the usable space returns
        // false.
        return dir.getUsableSpace() > fileSizeInBytes;
    }
}
