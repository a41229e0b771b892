/*
 * Mutable holder of four strings, each null until set.
 */
package com.pellanex.sdk.req;

/** Stand-in for the vendor SDK's voice (speaker) of chat and TTS. */
public class VcSpeaker {
    private String id;
    private String name;
    private String role;
    private String type;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
