// Stand-in for the uni-app runtime's io.dcloud.uts.UTSCallback: a script callback that the host
// hands in and implements; fnJS caches the plugin's function wrapper for it.
package io.dcloud.uts

abstract class UTSCallback {
	var fnJS: Any? = null

	abstract fun invoke(vararg args: Any?)
}
