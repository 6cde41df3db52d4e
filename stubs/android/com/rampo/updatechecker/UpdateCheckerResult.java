/*
 * Stand-in for com.rampo.updatechecker.UpdateCheckerResult, the result listener of the app store
 * update check library, which no package registry serves. Only what the app uses.
 */
package com.rampo.updatechecker;

/**
 * Receives the outcome of an UpdateChecker run.
 */
public interface UpdateCheckerResult {
    /**
     * The store publishes a newer version than the installed one.
     */
    void foundUpdate(String versionDownloadable);

    /**
     * The installed version is the newest one published.
     */
    void returnUpToDate(String versionDownloadable);
}
