// Stand-in for the live SDK's player types (com.tencent.live2), not served at the version the
// plugin calls: the player and its observer callbacks. A player is only reached behind an
// accepted licence, which the V2TXLivePremier stand-in never gives, so none is implemented.
package com.tencent.live2

import android.os.Bundle

abstract class V2TXLivePlayer {
	abstract fun setObserver(observer: V2TXLivePlayerObserver)
}

abstract class V2TXLivePlayerObserver {
	open fun onVideoLoading(player: V2TXLivePlayer, extraInfo: Bundle?) {}

	open fun onVideoPlaying(player: V2TXLivePlayer, firstPlay: Boolean, extraInfo: Bundle?) {}

	open fun onError(player: V2TXLivePlayer, code: Int, msg: String?, extraInfo: Bundle?) {}

	open fun onVideoResolutionChanged(player: V2TXLivePlayer, width: Int, height: Int) {}
}
