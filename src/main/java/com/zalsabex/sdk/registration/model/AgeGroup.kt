package com.zalsabex.sdk.registration.model

/**
 * Age group code with its optional age bounds.
 */
class AgeGroup(val code : Int, val minAge : Int?, val maxAge : Int?)
