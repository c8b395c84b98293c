// Stand-in for the uni-app host's entry activity, which no registry serves: a plain Activity,
// named by the manifest as the launcher entry that the app-icon aliases target.
package io.dcloud

import android.app.Activity

open class PandoraEntry : Activity()
