package com.velsaza.printer;

/** Build stamp of this app. */
public final class BuildStamp {

    /** YYYY.MM of this build. */
    public static final String YM = "2026.12";

    private BuildStamp() {}
}
