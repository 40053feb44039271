package com.gallaza.zalneLio.SdkResponseModels;

/**
 * Why the SDK closed without a result: 1 when the user aborted or no settings were given, -1 when
 * the screen was left with nothing recorded.
 */
public class ExitCode {

    private int exitCode;

    public ExitCode(int exitCode) {
        this.exitCode = exitCode;
    }
}
