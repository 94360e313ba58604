package com.bellano.ishield;

/**
 * Packed into the installer together with GSLogFileFactory and GSLogFile by the hotfix log beans
 * (StartHotfixLog, StopAutoHotfixLog, FinishAutoHotfixLog, ...). Those beans format their log lines
 * themselves, so no caller uses a member of this class.
 */
public class HotFixFilesLoggerFormatter {
}
