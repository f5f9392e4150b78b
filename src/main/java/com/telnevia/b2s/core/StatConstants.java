package com.telnevia.b2s.core;

/**
 * Marks a page that reports statistics under its own page name (Logger2.onEvent). The pages that
 * implement it use none of its members, so it has none.
 */
public interface StatConstants {
}
