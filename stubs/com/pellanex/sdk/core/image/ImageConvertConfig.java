package com.pellanex.sdk.core.image;

/** Stand-in for the vendor SDK's image conversion target size. */
public class ImageConvertConfig {
    public int targetWidth;
    public int targetHeight;
}
