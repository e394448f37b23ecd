/*
 * One shared listener that ignores every check change of the switch it is attached to.
 */
package mfu.loner.happyevents

import android.widget.CompoundButton

object NoOpCheckedListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(v: CompoundButton?, isChecked: Boolean) {
        // do nothing
    }
}
