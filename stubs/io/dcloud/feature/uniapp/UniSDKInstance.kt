// Stand-in for the uni-app runtime's page instance, which no registry serves: it gives a
// component its Context and receives the events that the component emits (the host overrides
// fireEvent).
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(val context: Context) {
	open fun fireEvent(type: String, data: Any?) {}
}
