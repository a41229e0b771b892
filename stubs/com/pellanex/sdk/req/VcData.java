package com.pellanex.sdk.req;

/** Stand-in for the vendor SDK's cached chat item: who spoke and what. */
public class VcData {
    private String role;
    private String text;

    public VcData(String role, String text) {
        this.role = role;
        this.text = text;
    }

    public String getRole() { return role; }
    public String getText() { return text; }
}
