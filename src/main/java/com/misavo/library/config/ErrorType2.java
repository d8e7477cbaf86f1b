package com.misavo.library.config;

/**
 * The kinds of internal error the library reports.
 */
public enum ErrorType2 {
	LinearFileTimeout
}
