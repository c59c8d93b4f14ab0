/*
 * Declares an empty class with no members or behavior.
 */
package com.zalsabex.sdk.registration

class RegistrationPlaceholder
