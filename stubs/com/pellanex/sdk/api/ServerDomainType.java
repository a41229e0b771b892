package com.pellanex.sdk.api;

/** Stand-in for the vendor SDK's choice of cloud region. */
public enum ServerDomainType {
    DOMESTIC,
    OVERSEAS
}
