// Stand-in for the uni-app runtime's component data, which no registry serves: handed to a
// component by the host; nothing is called on it.
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>
