package com.pellanex.sdk.core.feed.model;

import java.util.List;

/** Stand-in for the vendor SDK's text-to-image task status: 1 processing, 2 done with images, else failed. */
public class AigcQueryResponse {
    private int code;
    private int statusCode;
    private String statusDesc;
    private List<String> imageList;

    public boolean isSuccess() { return (code == 200 || code == 0) && statusCode == 2; }
    public boolean isProcessing() { return (code == 200 || code == 0) && statusCode == 1; }
    public int getStatusCode() { return statusCode; }
    public String getStatusDesc() { return statusDesc; }
    public List<String> getImageList() { return imageList; }
}
