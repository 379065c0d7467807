package com.cybeto.caihonglvxing.aop

/**
 *    desc   : 防重复点击注解（间隔时间内只响应一次点击）
 *
 * Marker read by the AndroidAOP weaving plugin of the Gradle build; this build has no weaving step,
 * so the annotation only marks the method.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class SingleClick(
    /** 快速点击的间隔（毫秒） */
    val value: Long = 1000
)
