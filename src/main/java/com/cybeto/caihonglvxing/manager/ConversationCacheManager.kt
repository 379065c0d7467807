/*
 * Caches the current user's conversation list as one Gson JSON string in a dedicated MMKV store.
 * The key is prefixed with the user id, or "guest" when the id is empty, so each user's cached
 * list stays apart.
 */
package com.cybeto.caihonglvxing.manager

import com.google.gson.reflect.TypeToken
import com.cybeto.caihonglvxing.http.api.chat.GetConversationsApi
import com.hjq.gson.factory.GsonFactory
import com.tencent.mmkv.MMKV

object ConversationCacheManager {
    private val CACHE: MMKV = MMKV.mmkvWithID("conversation_cache")

    private fun userPrefix(): String {
        val uid = UserCacheManager.getUserId()
        return if (uid.isEmpty()) "guest" else uid
    }

    private fun listKey(): String {
        return userPrefix() + "_conversation_list"
    }

    fun saveConversations(conversations: List<GetConversationsApi.Bean>): Boolean {
        return try {
            val json = GsonFactory.getSingletonGson().toJson(conversations)
            // Serialization or write errors are swallowed and reported as false.
            CACHE.putString(listKey(), json).commit()
        } catch (e: Exception) {
            false
        }
    }

    fun getConversations(): List<GetConversationsApi.Bean> {
        // Nothing saved yet for this user gives an empty list.
        val json = CACHE.getString(listKey(), null) ?: return emptyList()
        return try {
            // The TypeToken keeps the generic element type so Gson builds Bean objects rather than
            // maps.
            val type = object : TypeToken<List<GetConversationsApi.Bean>>() {}.type
            // A stored "null" parses to null and malformed JSON throws. Both end as an empty list.
            GsonFactory.getSingletonGson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun clear(): Boolean {
        // Removes only the current user's list and leaves other users' cached lists untouched.
        return CACHE.remove(listKey()).commit()
    }
}
