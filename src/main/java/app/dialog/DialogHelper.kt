/*
 * Builds and shows two custom AlertDialogs from inflated layouts: a policy dialog with HTML text,
 * a link line and one or two buttons, and a long-text dialog with plain text and a single button.
 * Both methods follow the same order: inflate the view, create the dialog with a transparent
 * window and side padding, set cancelability, size the scroll area, fill in texts and listeners,
 * apply night-mode colors over the light defaults, then show. The stored context supplies
 * inflation, resources and the night-mode check. DismissListener wraps a caller's listener so that
 * the dialog closes after it runs.
 */
package app.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.util.CalendarHelper
import mfu.loner.happyevents.R

class DialogHelper(context: Context) {
    /**
     * Visible to Java as a plain public field and nullable. Both dialog methods dereference it
     * with !!, so it must hold a live context whenever they are called.
     */
    @JvmField
    var context: Context? = context

    /**
     * Shows the dialog at once. dialogHeight sets the scroll area height, and handler is only
     * passed on to the ok button's listener.
     */
    fun showPolicyDialog(
        dialogTitle: String,
        dialogDiscription: String,
        btnOkTitle: String?,
        btnOkListener: View.OnClickListener,
        btnCancelTitle: String,
        btnCancelListener: View.OnClickListener? = null,
        isForce: Boolean = true,
        dialogHeight: Int = -1,
        handler: Handler? = null
    ) {
        val subView: View =
            LayoutInflater.from(this.context).inflate(R.layout.policy_subview, null)
        subView.setBackgroundResource(R.drawable.subview_corner_white)
        val builder = AlertDialog.Builder(this.context)
        builder.setView(subView)
        val dialog = builder.create()
        // The transparent window background lets the rounded subview drawable show as the dialog's
        // visible shape.
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        val dialogMarginX = 60
        // The padding is in raw pixels, not dp, so the side margin looks narrower on denser
        // screens.
        dialog.window!!.decorView.setPadding(dialogMarginX, 0, dialogMarginX, 0)

        // With isForce false, neither the back key nor a tap outside closes the dialog. With true,
        // the builder's cancelable defaults stay.
        if (!isForce) {
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
        }

        // Title
        val titleText = subView.findViewById<TextView>(R.id.policy_title)
        titleText.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        titleText.text = dialogTitle
        titleText.gravity = Gravity.CENTER_HORIZONTAL

        // Text
        val scrollView = subView.findViewById<ScrollView>(R.id.policy_scrollview)
        val screenH = this.context!!.getResources().displayMetrics.heightPixels
        val defaultH = screenH / 2

        var dialogH = defaultH
        // A positive value is used as pixels, and WRAP_CONTENT (-2) lets the text decide. Any
        // other value, such as the default -1 or 0, gives half the screen, which is 1200 px on a
        // 2400 px tall screen.
        if(dialogHeight<=0)
        {
            if(dialogHeight!=ViewGroup.LayoutParams.WRAP_CONTENT) dialogH = defaultH
            else{
                dialogH = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }else{
            dialogH = dialogHeight
        }
        // The scroll view fills the dialog width.
        val scrollLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dialogH)
        scrollView.layoutParams = scrollLp
        scrollView.setPadding(0, 0, 0, 0)

        val textView = subView.findViewById<TextView>(R.id.policy_text)
        // The description is parsed as HTML, so tags such as bold or line breaks format the text,
        // and literal angle brackets or ampersands in it need escaping.
        textView.text = Html.fromHtml(dialogDiscription, Html.FROM_HTML_MODE_LEGACY)

        // Link to the complete privacy policy
        val pmAddress = subView.findViewById<TextView>(R.id.policy_address)
        pmAddress.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        pmAddress.text = this.context!!.getResources().getString(R.string.m_pp_complete_version)
        pmAddress.gravity = Gravity.START
        // Assigning flags replaces every existing paint flag, including anti-aliasing, which is
        // why the next line turns it back on.
        pmAddress.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        pmAddress.paint.isAntiAlias = true
        // PrivacyPolicyListener receives this helper, not the dialog.
        pmAddress.setOnClickListener(PrivacyPolicyListener(this))

        // OK Btn
        val okBtn = subView.findViewById<Button>(R.id.policy_ok)
        okBtn.setBackgroundResource(R.drawable.btn_dialog_normal)
        okBtn.setOnClickListener(ClickHandlerListener(btnOkListener, handler, dialog))
        // Falls back to the cancel title when no ok title is given, which pairs with the hidden
        // cancel button below.
        okBtn.text = btnOkTitle ?: btnCancelTitle

        // Cancel Btn
        val cancelBtn = subView.findViewById<Button>(R.id.policy_cancel)
        cancelBtn.setBackgroundResource(R.drawable.btn_dialog_normal)
        // A null cancel listener makes the cancel button run the ok listener instead.
        cancelBtn.setOnClickListener(ClickAndDismissListener(btnCancelListener ?: btnOkListener, dialog))
        cancelBtn.text = btnCancelTitle
        // Without an ok title only the ok button shows, labelled with the cancel title.
        if (btnOkTitle == null) cancelBtn.visibility = View.GONE

        // Runs after the light styling, so its backgrounds and colors override those set above.
        if (CalendarHelper.helper.isNightMode(this.context!!)) {
            subView.setBackgroundResource(R.drawable.subview_corner_black)
            titleText.setTextColor(this.context!!.resources.getColor(R.color.colorNightText, null))
            textView.setTextColor(this.context!!.resources.getColor(R.color.colorNightText, null))
            okBtn.setBackgroundResource(R.drawable.btn_dialog_normal_night)
            okBtn.setTextColor(this.context!!.getColor(R.color.colorNightText))
            cancelBtn.setBackgroundResource(R.drawable.btn_dialog_normal_night)
            cancelBtn.setTextColor(this.context!!.getColor(R.color.colorNightText))
        }

        dialog.show()
    }


    /**
     * Takes the same steps as the policy dialog, but the text is plain, there is only one button,
     * and a heightPixels of zero or less always means half the screen height.
     */
    fun showLongTextDialog(
        dialogTitle: String,
        dialogDiscription: String,
        btnOkTitle: String,
        btnOkListener: View.OnClickListener,
        isForce: Boolean,
        heightPixels: Int
    ) {
        val subView: View = LayoutInflater.from(this.context).inflate(R.layout.long_text_subview, null)
        subView.setBackgroundResource(R.drawable.subview_corner_white_small)
        val builder = AlertDialog.Builder(this.context)
        builder.setView(subView)
        val dialog = builder.create()
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        val dialogMarginX = 60
        dialog.window!!.decorView.setPadding(dialogMarginX, 0, dialogMarginX, 0)

        if (!isForce) {
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
        }

        // Title
        val titleBk = subView.findViewById<LinearLayout>(R.id.lts_title_bk)
        // The cast requires the title background in the layout to be a GradientDrawable. Its color
        // is then set in code so that day and night modes can differ.
        val titleBkGDrawable: GradientDrawable = titleBk.background as GradientDrawable
        titleBkGDrawable.setColor(this.context!!.resources.getColor(R.color.colorWhiteTitle, null))
        val titleText = subView.findViewById<TextView>(R.id.long_text_title)
        titleText.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        titleText.text = dialogTitle

        // Text
        val scrollView = subView.findViewById<ScrollView>(R.id.long_text_scrollview)
        val screenH = this.context!!.getResources().displayMetrics.heightPixels
        val defaultH = screenH / 2
        val dialogH = if (heightPixels > 0) heightPixels else defaultH

        val scrollLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dialogH)
        scrollView.layoutParams = scrollLp
        scrollView.setPadding(0, 0, 0, 0)

        val textView = subView.findViewById<TextView>(R.id.long_text_content)
        textView.text = dialogDiscription

        // OK Btn
        val clickOkListener = DismissListener(btnOkListener, dialog)
        val okBtn = subView.findViewById<Button>(R.id.long_text_ok)
        okBtn.setOnClickListener(clickOkListener)
        okBtn.text = btnOkTitle

        if (CalendarHelper.helper.isNightMode(this.context!!)) {
            subView.setBackgroundResource(R.drawable.subview_corner_black_small)
            titleBkGDrawable.setColor(this.context!!.resources.getColor(R.color.colorSubviewTitleBKNight, null))
            titleText.setTextColor(this.context!!.resources.getColor(R.color.colorNightText, null))
            textView.setTextColor(this.context!!.resources.getColor(R.color.colorNightText, null))
            okBtn.setBackgroundResource(R.drawable.sty_button_night_black)
            okBtn.setTextColor(this.context!!.getColor(R.color.colorNightText))
        }
        dialog.show()
    }

    /**
     * Runs the wrapped listener first and then dismisses the dialog, so the listener still sees
     * the dialog open. An exception thrown by the listener skips the dismissal.
     */
    class DismissListener(listener: View.OnClickListener, dialog:AlertDialog) : View.OnClickListener{
        val listener = listener
        val dialog = dialog

        override fun onClick(view: View) {
            listener.onClick(view)
            dialog.dismiss()
        }
    }
}
