// Stand-in for the live SDK's licence service (com.tencent.live2), a licence server that can't
// be had here: setLicence always refuses, answering the observer on the main looper with a
// non-zero result. No key, setting or date makes it accept.
package com.tencent.live2

import android.content.Context
import android.os.Handler
import android.os.Looper

interface V2TXLivePremierObserver {
	fun onLicenceLoaded(result: Int, reason: String?)
}

object V2TXLivePremier {
	private var observer: V2TXLivePremierObserver? = null

	@JvmStatic
	fun setObserver(observer: V2TXLivePremierObserver?) {
		this.observer = observer
	}

	@JvmStatic
	fun setLicence(context: Context, licenceUrl: String, licenceKey: String) {
		Handler(Looper.getMainLooper()).post {
			observer?.onLicenceLoaded(-1, "licence refused: no licence server in this build")
		}
	}
}
