/*
 * Turns an item key function into an index key function through items[index].
 */
package app.evdatix.weather.ui.screens.home

import kotlin.jvm.functions.Function1

internal class HourlyItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
