/*
 * Getters only, with no setters or constructor arguments; toString prints host and path but not
 * the signature.
 */
package com.pellanex.sdk.core.model;

/** Stand-in for the vendor SDK's object-storage upload policy (answer of the upload sign request). */
public class TosPolicyBean {
    private String host;
    private String path;
    private String policy;
    private String algorithm;
    private String credential;
    private String date;
    private String signature;

    public String getHost() { return host; }
    public String getPath() { return path; }
    public String getPolicy() { return policy; }
    public String getAlgorithm() { return algorithm; }
    public String getCredential() { return credential; }
    public String getDate() { return date; }
    public String getSignature() { return signature; }

    @Override
    public String toString() {
        return "TosPolicyBean{host=" + host + ", path=" + path + "}";
    }
}
