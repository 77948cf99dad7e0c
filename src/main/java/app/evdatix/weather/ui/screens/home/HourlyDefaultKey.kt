/*
 * Key function that returns null for every item, whatever it is.
 */
package app.evdatix.weather.ui.screens.home

import kotlin.jvm.functions.Function1

internal object HourlyDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
