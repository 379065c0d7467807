/*
 * Base class for requests whose parameters must be signed with a timestamp and a sign value. A
 * subclass first stores its business fields, then calls generateSignature. That call reads the
 * fields by reflection, from the highest ancestor below this class down to the concrete class, and
 * passes the non-null values to SignatureHelper. It keeps the returned timestamp and sign in two
 * transient private fields. The signature covers the field values as they are at that moment, so
 * it must be generated again after any later change.
 */
package com.cybeto.caihonglvxing.http.api

import com.cybeto.caihonglvxing.other.SignatureHelper
import com.hjq.http.config.IRequestApi
import java.lang.reflect.Modifier
import timber.log.Timber

/**
 * 带签名的API基类
 * 为请求生成timestamp和sign签名参数
 */
abstract class BaseSignedApi : IRequestApi {

    companion object {
        private const val TAG = "BaseSignedApi"
    }

    // 使用@Transient注解，标记为不序列化
    @Transient
    private var sign: String? = null
    /**
     * Being transient, both signature fields fail the modifier check in collectFields, on top of
     * the check by name.
     */
    @Transient
    private var timestamp: Long? = null

    /**
     * 生成签名
     * 子类在设置业务参数后调用此方法生成签名
     */
    protected fun generateSignature() {
        try {
            // 使用反射获取子类的所有业务参数
            val params = mutableMapOf<String, Any>()
            // The walk starts at the runtime subclass, so the fields of the concrete request are
            // what get signed.
            collectFields(this::class.java, params)
            
            Timber.d("原始参数: $params")
            
            // 生成签名
            val signedData = SignatureHelper.generateSignatureWithParam(params)
            
            // 使用@Transient属性存储签名结果
            timestamp = signedData["timestamp"] as? Long
            // The safe casts give null instead of throwing when a key is missing or holds another
            // type; a timestamp returned as an Int would leave timestamp null.
            sign = signedData["sign"] as? String
            
            Timber.d("签名后参数: timestamp=$timestamp, sign=$sign")
        } catch (e: Exception) {
            // Any failure is only logged, so sign and timestamp keep their earlier values, which
            // are null if signing never succeeded.
            Timber.e("生成签名失败$e")
        }
    }

    /**
     * 递归收集类及其父类的所有业务字段
     */
    private fun collectFields(clazz: Class<*>, params: MutableMap<String, Any>) {
        // 先收集父类的字段
        if (clazz.superclass != null && clazz.superclass != BaseSignedApi::class.java) {
            // The recursion stops below BaseSignedApi, so its own fields are never gathered.
            // Parent fields go into the map first, so a subclass field with the same name
            // overwrites the parent's value.
            collectFields(clazz.superclass, params)
        }
        
        // 再收集当前类的字段
        clazz.declaredFields.forEach { field ->
            try {
                // Access must be opened because request fields such as phone are private. Static,
                // transient and $-prefixed fields, and the names timestamp, sign and TAG, are then
                // left out.
                field.isAccessible = true
                
                // 跳过静态字段、@Transient标记字段、以及签名相关字段
                if (!Modifier.isStatic(field.modifiers) &&
                    !Modifier.isTransient(field.modifiers) &&
                    field.name != "timestamp" &&
                    field.name != "sign" &&
                    field.name != "TAG" &&
                    !field.name.startsWith("$")) {
                    
                    // 获取字段值
                    val value = field.get(this)
                    // Null fields are left out of the map rather than signed as null; after only
                    // setPhone, the map holds just phone.
                    if (value != null) {
                        params[field.name] = value
                        Timber.d("收集参数: ${field.name} = $value (类型: ${value::class.java.simpleName})")
                    } else {
                        Timber.d("跳过空参数: ${field.name} = null")
                    }
                }
            } catch (e: Exception) {
                // A field that cannot be read is logged and skipped, and signing goes on with the
                // remaining fields.
                Timber.e("获取字段 ${field.name} 失败", e)
            }
        }
    }
}
