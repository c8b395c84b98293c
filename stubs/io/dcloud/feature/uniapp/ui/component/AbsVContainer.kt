// Stand-in for the uni-app runtime's parent container, which no registry serves: handed to a
// component by the host; nothing is called on it.
package io.dcloud.feature.uniapp.ui.component

open class AbsVContainer<T>
