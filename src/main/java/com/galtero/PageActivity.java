package com.galtero;

/**
 * Shows the pages from the "issueId" and "pageNum" extras. Its screen lies outside this
 * code.
 */
public class PageActivity extends ManagedActivity {
}
