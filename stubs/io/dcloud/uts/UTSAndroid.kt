// Stand-in for the uni-app runtime's io.dcloud.uts.UTSAndroid, which no registry serves: the
// host sets the activity it started, and the plugins read it and its application context.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
	@JvmField
	var uniActivity: Activity? = null

	fun getUniActivity(): Activity? = uniActivity

	fun getAppContext(): Context? = uniActivity?.applicationContext
}
