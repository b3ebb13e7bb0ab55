/*
 * Restricts a local media file request to rows whose "_id" column matches the given id, with
 * IdWhereFilter building the condition.
 */
package com.galdafen.droid.picker.ui.fragment

import com.galdafen.droid.picker.provider.vendor.local.request.file.LocalMediaFileRequest

internal class VideoIdQuery(private val id: Long?) : (LocalMediaFileRequest.LocalMediaFileBuilder) -> Unit {

    override fun invoke(builder: LocalMediaFileRequest.LocalMediaFileBuilder) {
        builder.whereClause("_id", action = IdWhereFilter(id = id))
    }
}
