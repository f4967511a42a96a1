/*
 * The hidden text view that takes the soft keyboard's input for the native game, which has no text
 * field of its own. MelbetixActivity adds it at 1x1 pixels; show opens the keyboard for it, and
 * every change of its text goes whole to the native side, as does the user's closing of the
 * keyboard.
 */
package com.melbetix.oyun;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class TextMirror extends EditText
{
    // Metnin tamamı her değişimde yerel koda gider.
    private static native void onText(String text);

    // Kullanıcı klavyeyi kapattı.
    private static native void onDismissed();

    public TextMirror(Context context)
    {
        super(context);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) { onText(s.toString()); }
        });
    }

    /**
     * flags is the input type; maxLength of 0 or less means no limit.
     */
    public void show(int flags, int maxLength)
    {
        setInputType(flags);
        setFilters(maxLength > 0
            ? new InputFilter[]{new InputFilter.LengthFilter(maxLength)} : new InputFilter[0]);
        setText("");
        requestFocus();
        getContext().getSystemService(InputMethodManager.class).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hide()
    {
        getContext().getSystemService(InputMethodManager.class).hideSoftInputFromWindow(getWindowToken(), 0);
        clearFocus();
    }

    public void dismissed()
    {
        clearFocus();
        onDismissed();
    }
}
