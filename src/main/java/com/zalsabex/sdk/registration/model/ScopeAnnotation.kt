package com.zalsabex.sdk.registration.model

/**
 * Source-only marker for functions, parameters and local variables.
 */
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
/**
 * SOURCE retention drops the marker at compile time, so reflection never sees it.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ScopeAnnotation {
    companion object
}
