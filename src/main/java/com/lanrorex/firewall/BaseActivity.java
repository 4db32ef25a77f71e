package com.lanrorex.firewall;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanrorex.firewall.activity.settings.Settings;
import com.lanrorex.firewall.utility.language.Language;

/**
 * Base of every screen: the stored language, the shared store, window insets, fade transitions
 * and the passcode prompt.
 */
public class BaseActivity extends AppCompatActivity {

    protected TinyDB tinyDB;
    /**
     * Whether leaving the screen fades out.
     */
    protected boolean backAnim = true;
    protected Language language;

    /**
     * Pads the view by the system bars' insets on top of the padding it was laid out with.
     */
    public static void applyInsetsWithInitialPadding(View view) {
        if (view == null)
            return;
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(left + insets.left, top + insets.top, right + insets.right, bottom + insets.bottom);
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Language.load(this);
        super.onCreate(savedInstanceState);
        tinyDB = new TinyDB(this);
        language = new Language(this, this::recreate);
    }

    @Override
    protected void onResume() {
        super.onResume();
        language.check();
    }

    /**
     * Starts the screen, fading it in when animate is set.
     */
    public void startActivity(boolean animate, Intent intent) {
        startActivity(intent);
        if (animate)
            overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    @Override
    public void finish() {
        super.finish();
        if (backAnim)
            overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * When a passcode is stored, the screen (0 Home, 1 Apps, 2 Logs) opens only after it is typed;
     * a wrong code or a cancel leaves the screen.
     */
    public void askPassword(int screen) {
        if (!Settings.isPassCodeSet(this))
            return;
        final String passcode = tinyDB.getString(Settings.SAVE_KEY_PASSPROTECION, "");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (!passcode.equals(input.getText().toString()))
                        finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                .show();
    }
}
