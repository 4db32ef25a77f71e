/*
 * Collects the dialog's settings and, in show(), picks the plain or list layout, creates the
 * dialog, then wires row taps. Title, buttons, cancelability and dismiss listener go straight into
 * the AlertDialog.Builder. The message, adapter and item listener are held in fields until show(),
 * because where the message ends up depends on whether an adapter was set.
 */
package com.lanrorex.firewall.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.lanrorex.firewall.R;

/**
 * The app's dialog, built like an AlertDialog.Builder: each setter returns this and show() creates
 * and shows the dialog. Buttons dismiss the dialog after their listener ran (a null listener only
 * dismisses), so a dismiss listener also runs after a button.
 * <p>
 * With setAdapter the message is shown above the adapter's rows (layout dialog_custom_list). A tap
 * on a row calls the item listener and then dismisses the dialog.
 */
public class CustomDialog {

    private final Context context;
    private final AlertDialog.Builder builder;
    /**
     * Held here rather than passed to the builder: show() puts it either into the builder's own
     * message or into the custom layout's text view above the list.
     */
    private CharSequence message;
    /**
     * Null means a plain message dialog; any adapter switches show() to the list layout.
     */
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;

    public CustomDialog(Context context) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
    }

    public CustomDialog setAdapter(ListAdapter adapter, AdapterView.OnItemClickListener listener) {
        this.adapter = adapter;
        this.onItemClickListener = listener;
        return this;
    }

    public CustomDialog setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public CustomDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public CustomDialog setMessage(@StringRes int message) {
        // The resource overloads resolve text with context.getText, so styled string resources
        // keep their spans, then delegate to the CharSequence versions.
        return setMessage(context.getText(message));
    }

    public CustomDialog setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public CustomDialog setNegativeButton(@StringRes int text, DialogInterface.OnClickListener listener) {
        return setNegativeButton(context.getText(text), listener);
    }

    public CustomDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        builder.setOnDismissListener(listener);
        return this;
    }

    public CustomDialog setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    public CustomDialog setPositiveButton(@StringRes int text, DialogInterface.OnClickListener listener) {
        return setPositiveButton(context.getText(text), listener);
    }

    public CustomDialog setTitle(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public CustomDialog setTitle(@StringRes int title) {
        return setTitle(context.getText(title));
    }

    public AlertDialog show() {
        ListView listView = null;
        if (adapter == null) {
            builder.setMessage(message);
        } else {
            // The builder's context carries the dialog theme, so the inflated list matches the
            // dialog's styling. The root is null because the builder attaches the view.
            View view = LayoutInflater.from(builder.getContext())
                    .inflate(R.layout.dialog_custom_list, null);
            TextView messageView = view.findViewById(R.id.dialogCustomMessage);
            messageView.setText(message);
            // An absent or empty message hides the text view. For example, setMessage("") gives
            // GONE, so the rows start at the top without a blank gap.
            messageView.setVisibility(message == null || message.length() == 0 ?
                    View.GONE : View.VISIBLE);
            listView = view.findViewById(R.id.dialogCustomList);
            listView.setAdapter(adapter);
            builder.setView(view);
        }

        final AlertDialog dialog = builder.create();
        // The row listener is attached only after create(), because it needs the created dialog to
        // dismiss it.
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(parent, view, position, id);
                    }
                    // This runs even when no item listener was given, so any row tap closes the
                    // dialog.
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
        return dialog;
    }
}
