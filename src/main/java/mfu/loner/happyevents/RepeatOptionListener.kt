/*
 * Applies one choice from the repeat dialog. Each click writes the repeat value to the countdown
 * being edited, or to the new one when none is edited, and shows the matching CdBean.repeatSubStr
 * text on the shared repeat label. It then gives the chosen radio button the highlight tint and
 * the others the normal tint, and closes the dialog. The repeat value and the repeatSubStr index
 * are the same number in every mode.
 */
package mfu.loner.happyevents

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.view.View
import android.widget.RadioButton
import kotlin.jvm.internal.Ref
import mfu.loner.happyevents.db.beans.CdBean

// argEles holds the repeat radio buttons, their tint lists and the dialog, in the order given by the caller.
// Modes 0..3 select repeat values 1, 2, 3 and 0.
class RepeatOptionListener(private val mode: Int,
                      private val repeatOption: CdOperationActivity.RepeatSettingListener,
                      private vararg val argEles: Any
): View.OnClickListener {
    override fun onClick(view: View) {
        when(mode) {
            // Mode 0 layout: buttons at 0, 2, 4 and 5 with 0 chosen, highlight tint at 1, the
            // normal tint in an ObjectRef at 3, and the dialog at 6. In every mode the highlight
            // sits right after the chosen button and the ObjectRef fills the slot left over, so
            // argEles must be built per mode. A wrong type at any index throws ClassCastException
            // on click.
            0 -> {
                repeatOption.repeatLabel.text = CdBean.repeatSubStr.get(1)
                val editingCd = repeatOption.activity.editingCd
                // An edited countdown takes priority, and newCd is written only when editingCd is
                // null.
                if (editingCd != null) {
                    editingCd.setCdRepeat(1)
                } else {
                    repeatOption.activity.newCd.setCdRepeat(1)
                }
                (argEles[0] as RadioButton).isChecked = true
                (argEles[0] as RadioButton).buttonTintList = (argEles[1] as ColorStateList)
                (argEles[2] as RadioButton).buttonTintList = (argEles[3] as Ref.ObjectRef<*>).element as ColorStateList
                (argEles[4] as RadioButton).buttonTintList = (argEles[3] as Ref.ObjectRef<*>).element as ColorStateList
                (argEles[5] as RadioButton).buttonTintList = (argEles[3] as Ref.ObjectRef<*>).element as ColorStateList
                (argEles[6] as AlertDialog).dismiss()
            }
            // Mode 1 layout: buttons at 0, 2, 4 and 5 with 2 chosen, ObjectRef at 1, highlight at
            // 3, dialog at 6.
            1 -> {
                repeatOption.repeatLabel.text = CdBean.repeatSubStr.get(2)
                val editingCd = repeatOption.activity.editingCd
                if (editingCd != null) {
                    editingCd.setCdRepeat(2)
                } else {
                    repeatOption.activity.newCd.setCdRepeat(2)
                }
                (argEles[0] as RadioButton).buttonTintList = (argEles[1] as Ref.ObjectRef<*>).element as ColorStateList
                (argEles[2] as RadioButton).isChecked = true
                (argEles[2] as RadioButton).buttonTintList = (argEles[3] as ColorStateList)
                (argEles[4] as RadioButton).buttonTintList = (argEles[1] as Ref.ObjectRef<*>).element as ColorStateList
                (argEles[5] as RadioButton).buttonTintList = (argEles[1] as Ref.ObjectRef<*>).element as ColorStateList
                (argEles[6] as AlertDialog).dismiss()
            }
            // Mode 2 layout: buttons at 0, 2, 3 and 5 with 3 chosen, ObjectRef at 1, highlight at
            // 4, dialog at 6.
            2 -> {
                repeatOption.repeatLabel.text = CdBean.repeatSubStr.get(3)
                val editingCd = repeatOption.activity.editingCd
                if (editingCd != null) {
                    editingCd.setCdRepeat(3)
                } else {
                    repeatOption.activity.newCd.setCdRepeat(3)
                }
                (argEles[0] as RadioButton).buttonTintList = (argEles[1] as Ref.ObjectRef<*>).element as ColorStateList
                (argEles[2] as RadioButton).buttonTintList = (argEles[1] as Ref.ObjectRef<*>).element as ColorStateList
                (argEles[3] as RadioButton).isChecked = true
                (argEles[3] as RadioButton).buttonTintList = (argEles[4] as ColorStateList)
                (argEles[5] as RadioButton).buttonTintList = (argEles[1] as Ref.ObjectRef<*>).element as ColorStateList
                (argEles[6] as AlertDialog).dismiss()
            }
            // Mode 3 layout: buttons at 0, 2, 3 and 4 with 4 chosen, ObjectRef at 1, highlight at
            // 5, dialog at 6.
            3 -> {
                repeatOption.repeatLabel.text = CdBean.repeatSubStr.get(0)
                val editingCd = repeatOption.activity.editingCd
                if (editingCd != null) {
                    editingCd.setCdRepeat(0)
                } else {
                    repeatOption.activity.newCd.setCdRepeat(0)
                }
                (argEles[0] as RadioButton).buttonTintList = (argEles[1] as Ref.ObjectRef<*>).element as ColorStateList
                (argEles[2] as RadioButton).buttonTintList = (argEles[1] as Ref.ObjectRef<*>).element as ColorStateList
                (argEles[3] as RadioButton).buttonTintList = (argEles[1] as Ref.ObjectRef<*>).element as ColorStateList
                (argEles[4] as RadioButton).isChecked = true
                (argEles[4] as RadioButton).buttonTintList = (argEles[5] as ColorStateList)
                (argEles[6] as AlertDialog).dismiss()
            }
            else -> throw NullPointerException()
        }
    }
}
