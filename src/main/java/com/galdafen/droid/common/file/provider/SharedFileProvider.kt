/*
 * Extends FileProvider without overriding anything and adds only an empty companion object.
 */
package com.galdafen.droid.common.file.provider

import androidx.core.content.FileProvider

class SharedFileProvider : FileProvider() {

    companion object
}
