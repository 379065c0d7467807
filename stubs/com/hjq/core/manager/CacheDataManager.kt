// Stand-in for the com.hjq.core library (not served by any registry): only the members this app calls.
package com.hjq.core.manager

import android.content.Context
import java.io.File
import java.util.Locale

/** Size and clearing of the app's cache directories (internal and external). */
object CacheDataManager {

    fun getTotalCacheSize(context: Context): String {
        val size = cacheDirs(context).sumOf { sizeOf(it) }
        return formatSize(size)
    }

    fun clearAllCache(context: Context) {
        for (dir in cacheDirs(context)) {
            dir.listFiles()?.forEach { it.deleteRecursively() }
        }
    }

    private fun cacheDirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)

    private fun sizeOf(file: File): Long {
        if (file.isFile) {
            return file.length()
        }
        return file.listFiles()?.sumOf { sizeOf(it) } ?: 0L
    }

    private fun formatSize(size: Long): String {
        val kb = size / 1024.0
        val mb = kb / 1024.0
        val gb = mb / 1024.0
        return when {
            gb >= 1 -> String.format(Locale.ROOT, "%.2fGB", gb)
            mb >= 1 -> String.format(Locale.ROOT, "%.2fMB", mb)
            kb >= 1 -> String.format(Locale.ROOT, "%.2fKB", kb)
            else -> "${size}B"
        }
    }
}
