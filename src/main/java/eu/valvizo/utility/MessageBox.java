/*
 * Stores a context, title and message, and builds a fresh dialog from them on each ShowDestroy
 * call.
 */
package eu.valvizo.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with one OK button. ShowDestroy closes the activity that shows it on OK.
 */
public class MessageBox
{
    private Context m_context;
    private String m_title;
    private String m_message;

    public MessageBox(Context context, String title, String message)
    {
        m_context = context;
        m_title = title;
        m_message = message;
    }

    public void ShowDestroy()
    {
        // Because the dialog is not cancelable, back or an outside tap can't close it, so OK is
        // the only way out.
        new AlertDialog.Builder(m_context).
                setTitle(m_title).
                setMessage(m_message).
                setCancelable(false).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The cast requires the constructor's context to be an Activity; any other
                    // Context throws ClassCastException here.
                    public void onClick(DialogInterface dialog, int id) {
                        ((Activity) m_context).finish();
                    }
                }).show();
    }
}
