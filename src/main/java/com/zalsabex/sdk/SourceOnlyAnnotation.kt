/*
 * Marker annotation for functions and parameters, kept only in source.
 */
package com.zalsabex.sdk

@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.VALUE_PARAMETER
)
annotation class SourceOnlyAnnotation {
    object MarkerHolder
}
