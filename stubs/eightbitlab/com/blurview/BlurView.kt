// Stand-in for BlurView 2.0.6 (eightbitlab.com.blurview), a renderer that no registry here
// serves: a FrameLayout that keeps what it is told and draws its children unblurred.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.FrameLayout

interface BlurViewFacade {
	fun setFrameClearDrawable(frameClearDrawable: Drawable?): BlurViewFacade

	fun setBlurRadius(radius: Float): BlurViewFacade

	fun setOverlayColor(overlayColor: Int): BlurViewFacade

	fun setBlurEnabled(enabled: Boolean): BlurViewFacade
}

open class BlurView(context: Context) : FrameLayout(context), BlurViewFacade {
	private var sampledRoot: ViewGroup? = null
	private var frameClearDrawable: Drawable? = null
	private var blurRadius = 0f
	private var overlayColor = 0
	private var blurEnabled = false

	/**
	 * Here setupWith only stores the root and turns blurEnabled on. The real BlurView also starts
	 * sampling that root to blur it on each draw.
	 */
	fun setupWith(root: ViewGroup): BlurViewFacade {
		sampledRoot = root
		blurEnabled = true
		return this
	}

	override fun setFrameClearDrawable(frameClearDrawable: Drawable?): BlurViewFacade {
		this.frameClearDrawable = frameClearDrawable
		return this
	}

	override fun setBlurRadius(radius: Float): BlurViewFacade {
		blurRadius = radius
		return this
	}

	override fun setOverlayColor(overlayColor: Int): BlurViewFacade {
		this.overlayColor = overlayColor
		return this
	}

	override fun setBlurEnabled(enabled: Boolean): BlurViewFacade {
		blurEnabled = enabled
		return this
	}
}
