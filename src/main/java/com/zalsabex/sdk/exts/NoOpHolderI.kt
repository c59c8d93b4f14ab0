/*
 * Declares an empty class with no members, constructor arguments or behaviour.
 */
package com.zalsabex.sdk.exts

class NoOpHolderI
