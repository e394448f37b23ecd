/*
 * Closes the given widget dialog when the view it is set on is clicked.
 */
package mfu.loner.happyevents

import android.app.AlertDialog
import android.view.View

class WidgetDialogDismissListener(private val dialog: AlertDialog): View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
