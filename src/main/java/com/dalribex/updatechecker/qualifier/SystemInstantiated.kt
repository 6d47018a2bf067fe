package com.dalribex.updatechecker.qualifier

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented

/*
 * This annotation provides a statement of intent for readers/developers that these classes / types are
 *  intended to be instantiated by the Android System and never instantiated in code directly (parameterised or not).
 *
 */
@MustBeDocumented
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.TYPE, AnnotationTarget.CLASS)
annotation class SystemInstantiated
