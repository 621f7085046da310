package com.jalveren.android;

public final class R {
    private R() {}
}
