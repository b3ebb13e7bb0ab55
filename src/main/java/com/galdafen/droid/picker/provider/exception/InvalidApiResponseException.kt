/*
 * Open runtime exception for an invalid API response, with optional message and cause.
 */
package com.galdafen.droid.picker.provider.exception

open class InvalidApiResponseException(
    message: String? = null, cause: Throwable? = null
) : RuntimeException(message, cause)
