package com.pellanex.sdk.req;

/** Stand-in for the vendor SDK's one event of the LLM text stream. */
public class AsrSse {
    private String llmResponse;
    private boolean isComplete;

    public String getLlmResponse() { return llmResponse; }
    public boolean isComplete() { return isComplete; }
}
