// Stand-in for the weex annotation that marks a component method callable from script.
package com.taobao.weex.annotation

annotation class JSMethod(val uiThread: Boolean = true)
