// Stand-in for the weex annotation that binds a component setter to a property.
package com.taobao.weex.ui.component

annotation class WXComponentProp(val name: String)
