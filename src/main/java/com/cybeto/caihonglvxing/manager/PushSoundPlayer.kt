package com.cybeto.caihonglvxing.manager

import android.content.Context
import android.media.MediaPlayer
import java.util.Locale

object PushSoundPlayer {
    private const val DEFAULT_SOUND_ID = 1
    private const val DEFAULT_SOUND_NAME = "alert.mp3"

    private var mediaPlayer: MediaPlayer? = null

    fun playSelectedSound(context: Context) {
        // A stored id of zero or less falls back to the default id 1.
        val soundId = UserCacheManager.getUserPushSoundId().takeIf { it > 0 } ?: DEFAULT_SOUND_ID
        if (soundId <= 0) return

        val soundName = UserCacheManager.getUserPushSoundName().ifEmpty { DEFAULT_SOUND_NAME }
        if (soundName.isEmpty()) return
        // Defaults are written back only when the cache holds no valid value, so a sound the user
        // already chose is never overwritten.
        if (UserCacheManager.getUserPushSoundId() <= 0) {
            UserCacheManager.setUserPushSoundId(soundId)
        }
        if (UserCacheManager.getUserPushSoundName().isEmpty()) {
            UserCacheManager.setUserPushSoundName(soundName)
        }
        // A result of 0 means no raw resource matched, and we return before release(), so any
        // sound already playing keeps going.
        val soundResourceId = resolveSoundResId(context, soundName)
        if (soundResourceId == 0) return

        // Only one player is kept, so the previous sound is stopped and freed before a new one
        // starts.
        release()
        mediaPlayer = MediaPlayer.create(context, soundResourceId)?.apply {
            setOnCompletionListener {
                release()
            }
            start()
        }
    }

    // Maps a file name like "Alert-1.mp3" to a raw resource name like "alert_1".
    fun resolveSoundResId(context: Context, resourceName: String): Int {
        // With no dot, the whole name is kept; "My Tone.MP3" becomes "my_tone".
        val cleanName = resourceName
            .substringBeforeLast('.')
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9_]"), "_")
        return context.resources.getIdentifier(cleanName, "raw", context.packageName)
    }

    fun release() {
        mediaPlayer?.release()
        // Clearing the field lets the next play create a fresh player.
        mediaPlayer = null
    }
}
