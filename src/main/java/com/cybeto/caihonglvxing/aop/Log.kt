package com.cybeto.caihonglvxing.aop

/**
 *    desc   : 方法调用日志注解（记录入参与耗时）
 *
 * Marker read by the AndroidAOP weaving plugin of the Gradle build; this build has no weaving step,
 * so the annotation only marks the method.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR)
annotation class Log(val value: String = "")
