package com.lorsario.cobrosnative1

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * An empty image file in the cache (provider_paths' cache-path), shared with the camera through
 * the app's FileProvider; null when it can't be made.
 */
fun createTempImageUri(context: Context): Uri? = try {
    val file = File.createTempFile("photo_${System.currentTimeMillis()}_", ".jpg", context.cacheDir)
    FileProvider.getUriForFile(context, "com.lorsario.cobrosnative1.fileprovider", file)
} catch (e: Exception) {
    e.printStackTrace()
    null
}
