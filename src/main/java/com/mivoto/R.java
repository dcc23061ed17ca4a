package com.mivoto;

/** Wrapper class for Android resources */
public final class R {
    private R() {}
}
