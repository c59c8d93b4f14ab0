package com.ixtefen.android.share.model;

/** What is shared to a platform app. */
public abstract class ShareContent {
}
