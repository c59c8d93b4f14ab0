package com.zalsabex.sdk.networking.model;

/** Base of the request builders. */
public class BaseReq {
}
