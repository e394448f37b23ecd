/*
 * Records whether a countdown is shown as the widget, through the key widget_show in the private
 * preferences file data and the activity's setAsWidget flag. On each click it then updates the
 * widget label, gives the chosen radio button the highlight tint and the other button the normal
 * tint, sets the shared isDirty flag and closes the dialog. Mode 0 turns the widget on, mode 1
 * turns it off, and any other mode throws on click.
 */
package mfu.loner.happyevents

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.RadioButton
import kotlin.jvm.internal.Ref

// Modes: 0 shows the countdown as widget, 1 stops showing it.
class WidgetToggleListener(private val mode: Int,
                      private val widgetNav: CdOperationActivity.WidgetSettingListener,
                      private val chosen: RadioButton,
                      highlightTint: ColorStateList,
                      private val other: RadioButton,
                      normalTint: Ref.ObjectRef<*>,
                      private val isDirty: Ref.BooleanRef,
                      private val dialog: AlertDialog
): View.OnClickListener {
    private val highlightTint: ColorStateList = highlightTint
    /**
     * The normal tint stays wrapped in an ObjectRef and is read on each click, so the caller can
     * still replace it after construction.
     */
    private val normalTint: Ref.ObjectRef<*> = normalTint

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val ec = widgetNav.activity.editingCd
                // When a countdown is being edited, its id is written straight to widget_show.
                // When none is edited, only setAsWidget is set on the activity.
                if (ec != null) {
                    val cid = ec.getCdId().toString()
                    if(!cid.isBlank()) {
                        val sp = widgetNav.activity.appContext!!.getSharedPreferences("data", Context.MODE_PRIVATE)
                        val editor = sp.edit()
                        editor.putString("widget_show", cid)
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so a later read of data sees the new id.
                        editor.apply()
                    }
                } else {
                    widgetNav.activity.setAsWidget = true
                }
                widgetNav.label.text = widgetNav.activity.appContext!!.resources.getString(R.string.cdb_widget_set)
                chosen.buttonTintList = highlightTint
                other.buttonTintList = normalTint.element as ColorStateList
                // isDirty is a BooleanRef owned by the caller, so the caller sees that the widget
                // setting changed.
                isDirty.element = true
                dialog.dismiss()
            }
            1 -> {
                // The stored id is also kept in widgetNav.savedId for the caller, and a missing
                // key gives the empty default, which skips the check below.
                widgetNav.savedId.element = widgetNav.activity.appContext!!.getSharedPreferences("data", Context.MODE_PRIVATE)
                    .getString("widget_show", "")
                // The key is cleared only when it holds the id of the countdown being edited, so a
                // widget showing another countdown stays. setAsWidget is reset either way.
                if(widgetNav.savedId.element != null && widgetNav.savedId.element!!.length > 0) {
                    // The stored value must be a decimal integer, or toInt throws
                    // NumberFormatException.
                    val idInt = widgetNav.savedId.element!!.toInt()
                    val ec = widgetNav.activity.editingCd
                    if(ec != null && ec.getCdId() == idInt) {
                        val sp = widgetNav.activity.appContext!!.getSharedPreferences("data", Context.MODE_PRIVATE)
                        val editor = sp.edit()
                        editor.remove("widget_show")
                        editor.apply()
                    }
                }
                widgetNav.activity.setAsWidget = false
                widgetNav.label.text = widgetNav.activity.appContext!!.resources.getString(R.string.cdb_widget_cancel)
                chosen.buttonTintList = highlightTint
                other.buttonTintList = normalTint.element as ColorStateList
                isDirty.element = true
                dialog.dismiss()
            }
            else -> throw NullPointerException()
        }
    }
}
