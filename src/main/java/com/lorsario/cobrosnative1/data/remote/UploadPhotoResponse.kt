/*
 * Reply to a photo upload, with a success flag and nullable fields, where only tipo has a default.
 */
package com.lorsario.cobrosnative1.data.remote

data class UploadPhotoResponse(
    val success: Boolean,
    val foto: String?,
    val url: String?,
    val tipo: String? = null,
    val error: String?,
    val msg: String?,
    val pending_approval: Boolean?
)
