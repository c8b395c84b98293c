package uts.sdk.modules.txLivePlayer

import android.content.Context
import android.graphics.Outline
import android.view.TextureView
import android.view.View
import android.view.ViewOutlineProvider

/**
 * TextureView's draw and onDraw are final, so the texture rounds its own corners through an
 * outline clip, which the view rebuilds when its size changes.
 */
internal class TxLiveRoundedTextureView(context: Context) : TextureView(context) {
	private var cornerRadius: Float = 0f

	init {
		outlineProvider = object : ViewOutlineProvider() {
			override fun getOutline(view: View, outline: Outline) {
				outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
			}
		}
	}

	fun setCornerRadius(radius: Float) {
		cornerRadius = radius.coerceAtLeast(0f)
		// With no radius nothing is clipped, as in TxLiveTouchFrameLayout.
		clipToOutline = cornerRadius > 0f
		invalidateOutline()
	}
}
