package com.tordenia.rfgoogle;

public final class R {

    private R() {}
}
