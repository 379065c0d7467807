/*
 * Stores one JSON draft per activity id in a dedicated MMKV store, alongside the time it was
 * saved. Both keys are derived from the current user id, so each user keeps separate drafts. Every
 * public method builds the same pair of keys for a given user and id.
 */
package com.cybeto.caihonglvxing.manager

import com.tencent.mmkv.MMKV

object ActCacheManager {
    private val CACHE: MMKV = MMKV.mmkvWithID("activity_draft")

    private fun userPrefix(): String {
        val uid = UserCacheManager.getUserId()
        // An empty user id falls back to "guest", so all logged-out drafts share one prefix.
        return if (uid.isEmpty()) "guest" else uid
    }

    private fun draftKey(activityId: Int?): String {
        // A null id maps to "new". For example, user 42 with a null id gives the key
        // 42_act_draft_new, with the timestamp at 42_act_draft_new_ts.
        val id = activityId?.toString() ?: "new"
        return userPrefix() + "_act_draft_" + id
    }

    private fun draftTimeKey(activityId: Int?): String {
        return draftKey(activityId) + "_ts"
    }

    fun hasDraft(activityId: Int?): Boolean {
        return !getDraftJson(activityId).isNullOrEmpty()
    }

    fun getDraftJson(activityId: Int?): String? {
        return CACHE.getString(draftKey(activityId), null)
    }

    fun getDraftUpdatedAt(activityId: Int?): Long {
        return CACHE.getLong(draftTimeKey(activityId), 0L)
    }

    fun saveDraft(activityId: Int?, draftJson: String): Boolean {
        val a = CACHE.putString(draftKey(activityId), draftJson).commit()
        val b = CACHE.putLong(draftTimeKey(activityId), System.currentTimeMillis()).commit()
        // True only if both writes report success. A failure of one does not undo the other.
        return a && b
    }

    fun clearDraft(activityId: Int?): Boolean {
        val a = CACHE.remove(draftKey(activityId)).commit()
        val b = CACHE.remove(draftTimeKey(activityId)).commit()
        return a && b
    }
}
