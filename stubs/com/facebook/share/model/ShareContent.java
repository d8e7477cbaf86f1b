package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's ShareContent: content that a share dialog shares.
 */
public abstract class ShareContent {
}
