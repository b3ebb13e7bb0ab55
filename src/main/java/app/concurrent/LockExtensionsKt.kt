package app.concurrent

import kotlin.reflect.KProperty

// Property-delegate style accessors that evaluate the wrapped value
fun <S : Guard> S.invokeUnderLock(value: Any?, property: KProperty<*>): Any? = invoke()
/**
 * Both arguments are ignored. Every access invokes the receiver again, and nothing is cached.
 */
fun <S : Action> S.invokeUnderTryLock(value: Any?, property: KProperty<*>): Any? = invoke()
