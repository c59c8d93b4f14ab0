package com.zalsabex.sdk.networking

/**
 * Runtime marker annotation for functions, parameters and local variables.
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.LOCAL_VARIABLE)
@Retention(AnnotationRetention.RUNTIME)
internal annotation class LocalTarget {
    /**
     * An empty companion still allows extension members on LocalTarget.Companion.
     */
    companion object
}
