/*
 * Custom dialog that mimics the AlertDialog API. The Builder creates one OfficeKeeperDialog when
 * it is constructed, and its setters store title, message and button text and listeners straight
 * into that instance's fields. create() and show() hand back that same instance. Its onCreate runs
 * on first show, reads the fields once and applies them to the dialog_custom layout, so setters
 * must be called before the dialog is first shown.
 */
package com.zenrarex.officekeeper

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

/**
 * 다른 다이얼로그에서 사용하는 공용 다이얼로그
 * @param context 다이얼로그를 사용하는 context
 */
class OfficeKeeperDialog(context: Context) : AlertDialog(context) {
    /**
     * Read only in onCreate, so a change after the dialog was first shown does not reach the view.
     */
    private var text: String? = null
    private var title: String? = null
    private var okBtnText: String? = null
    private var cancelBtnText: String? = null
    /**
     * Receives the dialog itself and BUTTON_POSITIVE when the OK button is tapped.
     */
    private var okBtnListener: OnClickListener? = null
    private var cancelBtnListener: OnClickListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_custom)
        // Removes the default dialog background so only what the custom layout draws is visible.
        window?.setBackgroundDrawableResource(android.R.color.transparent)


        val title = findViewById<TextView>(R.id.dialog_custom_title)
        title.text = this.title

        val text = findViewById<TextView>(R.id.dialog_custom_text)
        text.text = this.text

        // A button whose text was never set is GONE, so a dialog given only setPositiveButton
        // shows a single button.
        if (okBtnText != null) {
            val okBt = findViewById<Button>(R.id.dialog_custom_okBt)
            okBt.text = okBtnText
            // The tap does not dismiss the dialog on its own; the listener has to call dismiss, as
            // sessionPush does.
            findViewById<Button>(R.id.dialog_custom_okBt).setOnClickListener {
                // Inside this lambda, this is the enclosing dialog, so the listener gets the
                // dialog rather than the Button.
                okBtnListener?.onClick(this, DialogInterface.BUTTON_POSITIVE)
            }
            findViewById<Button>(R.id.dialog_custom_okBt).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.dialog_custom_okBt).visibility = View.GONE
        }

        if (cancelBtnText != null) {
            val cancelBt = findViewById<Button>(R.id.dialog_custom_cancelBt)
            cancelBt.text = cancelBtnText
            findViewById<Button>(R.id.dialog_custom_cancelBt).setOnClickListener {
                cancelBtnListener?.onClick(this, DialogInterface.BUTTON_NEGATIVE)
            }
            findViewById<Button>(R.id.dialog_custom_cancelBt).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.dialog_custom_cancelBt).visibility = View.GONE
        }
    }

    class Builder(context: Context) : AlertDialog.Builder(context) {

        /**
         * Created eagerly, so every setter writes into this one dialog and nothing is copied at
         * create time.
         */
        private var dialog: OfficeKeeperDialog? = OfficeKeeperDialog(context)

        override fun setPositiveButton(text: CharSequence?, listener: OnClickListener?): Builder {
            dialog?.okBtnText = text?.toString()
            dialog?.okBtnListener = listener
            return this
        }

        /**
         * The resource is resolved at once through the Builder's context and stored as a String.
         */
        override fun setPositiveButton(textId: Int, listener: OnClickListener?): Builder {
            dialog?.okBtnText = context.getString(textId)
            dialog?.okBtnListener = listener
            return this
        }

        override fun setNegativeButton(text: CharSequence?, listener: OnClickListener?): Builder {
            dialog?.cancelBtnText = text?.toString()
            dialog?.cancelBtnListener = listener
            return this
        }

        override fun setNegativeButton(textId: Int, listener: OnClickListener?): Builder {
            dialog?.cancelBtnText = context.getString(textId)
            dialog?.cancelBtnListener = listener
            return this
        }

        override fun setTitle(title: CharSequence?): Builder {
            dialog?.title = title?.toString()
            return this
        }

        override fun setTitle(titleId: Int): Builder {
            dialog?.title = context.getString(titleId)
            return this
        }

        override fun setMessage(message: CharSequence?): Builder {
            dialog?.text = message?.toString()
            return this
        }

        override fun setMessage(messageId: Int): Builder {
            dialog?.text = context.getString(messageId)
            return this
        }


        /**
         * Returns the same instance on every call, so settings made on create()'s result before
         * show() apply to the dialog that is shown.
         */
        override fun create(): OfficeKeeperDialog {
            return dialog as OfficeKeeperDialog
        }

        /**
         * dialog.builder(this).setPositiveButton().show() 다음과 같이 생략형식으로도 사용가능
         * @return dialog 객체
         */
        override fun show(): OfficeKeeperDialog{
            // create() returns the existing instance, so this reassignment keeps the same dialog.
            dialog = create()
            dialog?.show()
            return dialog as OfficeKeeperDialog
        }
    }
}
