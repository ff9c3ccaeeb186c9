package com.galtero;

/**
 * Downloads the issue named by the "issueId" extra. Its screen lies outside this code.
 */
public class DownloadDlgActivity extends ManagedActivity {
}
