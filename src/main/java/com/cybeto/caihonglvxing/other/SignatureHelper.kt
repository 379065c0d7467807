/*
 * Builds signed request parameters. generateSignatureWithParam adds a timestamp in seconds and
 * passes the map to generateSignatureWithTimestamp. That method drops any old sign entry, sorts
 * the keys and URL-encodes each key=value pair. It joins the pairs with & and stores the lowercase
 * hex HMAC-SHA256 of that string under sign. isTimestampValid compares a seconds timestamp with
 * the current clock, and the object holds no mutable state.
 */
package com.cybeto.caihonglvxing.other

import android.util.Log
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SignatureHelper {

    /**
     * 密钥
     */
    private const val SECRET_KEY = "YOUR_SECRET_KEY"

    /**
     * 生成带签名的请求数据 (自动生成当前时间戳)
     *
     * @param param 原始请求参数
     * @return 包含签名的请求参数，包括timestamp和sign
     */
    fun generateSignatureWithParam(param: Map<String,Any?>?): Map<String, Any?> {
        // A null param gives a map holding only timestamp and sign, and copying leaves the
        // caller's map unchanged.
        val requestParams = param?.toMutableMap() ?: mutableMapOf()
        // 添加timestamp（单位：秒）
        requestParams["timestamp"] = System.currentTimeMillis() / 1000
        // 生成签名
        return generateSignatureWithTimestamp(requestParams, SECRET_KEY)
    }

    /**
     * 生成带签名的请求数据
     *
     * @param param 包含时间戳的请求参数
     * @param secretKey 密钥
     * @return 包含签名的完整请求参数
     */
    fun generateSignatureWithTimestamp(param: Map<String, Any?>, secretKey: String): Map<String, Any?> {
        // Dropping sign first means that re-signing an already signed map hashes the same string
        // as the unsigned map.
        val sortedParams = param.toMutableMap().apply { remove("sign") }
        // Keys sort case-sensitively by natural String order, so "Page" comes before "id".
        val sortedKeys = sortedParams.keys.sorted()
        val queryItems = mutableListOf<String>()

        // 排序后的参数拼接
        sortedKeys.forEach { key ->
            val value = sortedParams[key]
            // A null value becomes the text "null" through the string template.
            val valueString = when (value) {
                is String -> value
                is Number -> value.toString()
                is List<*> -> if (value.isEmpty()) "[]" else "[...]"
                else -> "$value"
            }
            val encodedKey = key.urlEncode()
            val encodedValue = valueString.urlEncode()
            // For example, key "q" with value "a b" adds "q=a%20b".
            queryItems.add("$encodedKey=$encodedValue")
        }
        Log.d("SignatureHelper","排序后：$queryItems")

        // 拼接成字符串
        val queryString = queryItems.joinToString("&")
        Log.d("SignatureHelper","queryString："+queryString)

        // 生成签名
        val signature = queryString.hmacSHA256(secretKey)
        Log.d("SignatureHelper","signature："+signature)

        // 返回带签名的参数
        return sortedParams.toMutableMap().apply { this["sign"] = signature }.toMap()
    }

    /**
     * 验证时间戳是否在允许的时间范围内
     * @param timestamp 待验证的时间戳（单位：秒）
     * @param tolerance 允许的最大延迟（单位：秒）
     * @return 是否在允许范围内
     */
    fun isTimestampValid(timestamp: Long, tolerance: Long): Boolean {
        val now = System.currentTimeMillis() / 1000 // 当前时间（秒）
        // For example, with now 1000, timestamp 970 and tolerance 30, the difference of 30 passes,
        // and future timestamps are accepted in the same way.
        return Math.abs(now - timestamp) <= tolerance
    }

    /**
     * HMAC-SHA256 签名实现
     */
    private fun String.hmacSHA256(key: String): String {
        return try {
            val secretKey = SecretKeySpec(key.toByteArray(StandardCharsets.UTF_8), "HmacSHA256")
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(secretKey)
            val hashBytes = mac.doFinal(this.toByteArray(StandardCharsets.UTF_8))
            // Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte
            // digest.
            hashBytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // On any failure the signature is an empty string instead of an exception.
            e.printStackTrace()
            ""
        }
    }

    /**
     * URL 编码
     */
    private fun String.urlEncode(): String {
        return try {
            // Form encoding turns spaces into "+" while a literal plus is already "%2B", so only
            // spaces become "%20". For example, "a*b~" encodes to "a%2Ab~".
            URLEncoder.encode(this, "UTF-8")
                .replace("+", "%20")
                .replace("*", "%2A")
                .replace("%7E", "~")
        } catch (e: Exception) {
            e.printStackTrace()
            // If encoding fails, the raw text is used unencoded.
            this
        }
    }
}
