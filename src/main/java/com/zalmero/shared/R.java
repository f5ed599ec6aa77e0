package com.zalmero.shared;

public final class R {
    private R() {}
}
