package com.facebook.share;

/**
 * Stand-in for the Facebook SDK's Sharer: what a share reports.
 */
public interface Sharer {

    final class Result {

        private Result() {
        }
    }
}
