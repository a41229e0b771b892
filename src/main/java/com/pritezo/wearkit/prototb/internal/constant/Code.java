/*
 * Annotation kept only in source whose constants span 0 to 127; its fields are implicitly public
 * static final.
 */
package com.pritezo.wearkit.prototb.internal.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Code {
    int FIRST = 0;
    int SECOND = 1;
    int LAST = 127;
}
