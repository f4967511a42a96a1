/*
 * Checks how MelbetixActivity attaches and drives its TextMirror, and what the mirror reports to
 * native code. mirrors collects the TextMirror children of the content view. showTextMirror and
 * hideTextMirror are followed by idling the main looper before any check.
 */
package com.melbetix.oyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class TextMirrorTest
{
    private MelbetixActivity activity;
    private ShadowInputMethodManager keyboard;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(MelbetixActivity.class).setup().get();
        keyboard = shadowOf(activity.getSystemService(InputMethodManager.class));
    }

    private List<TextMirror> mirrors()
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<TextMirror> found = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); ++i)
            if (content.getChildAt(i) instanceof TextMirror) found.add((TextMirror)content.getChildAt(i));
        return found;
    }

    private void show(int flags, int maxLength)
    {
        activity.showTextMirror(flags, maxLength);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String imeHeight(int bottom) throws Exception
    {
        return YerelKayit.sirasinda(() -> activity.getWindow().getDecorView().dispatchApplyWindowInsets(
            new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, bottom)).build()));
    }

    @Test
    public void showAttachesOneMirrorThatCutsTextAndReportsIt() throws Exception
    {
        activity.hideTextMirror();
        shadowOf(Looper.getMainLooper()).idle();
        // Hiding before any show leaves no mirror attached; the first show adds it.
        assertTrue(mirrors().isEmpty());

        show(InputType.TYPE_CLASS_TEXT, 5);
        TextMirror mirror = mirrors().get(0);
        assertTrue(mirror.hasFocus());
        assertTrue(keyboard.isSoftInputVisible());
        // The LengthFilter of 5 cuts the ten appended characters to merha, and afterTextChanged
        // sends that whole text to onText.
        String out = YerelKayit.sirasinda(() -> mirror.append("merhabalar"));
        assertEquals("merha", mirror.getText().toString());
        assertTrue(out, out.contains("melbetix: onText merha\n"));

        // A second show reuses the same view and sets the new input type. With maxLength 0 it sets
        // no filter, so seven digits stay whole.
        show(InputType.TYPE_CLASS_NUMBER, 0);
        assertEquals(1, mirrors().size());
        assertSame(mirror, mirrors().get(0));
        assertEquals(InputType.TYPE_CLASS_NUMBER, mirror.getInputType());
        mirror.append("1234567");
        assertEquals("1234567", mirror.getText().toString());

        activity.hideTextMirror();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboard.isSoftInputVisible());
    }

    @Test
    public void closingTheKeyboardDismissesTheMirrorOnce() throws Exception
    {
        show(InputType.TYPE_CLASS_TEXT, 0);
        // The IME inset going from 600 to 0 reports onDismissed; a further 0, with the keyboard
        // already gone, does not report it again.
        imeHeight(600);
        assertTrue(imeHeight(0).contains("melbetix: onDismissed"));
        assertFalse(imeHeight(0).contains("onDismissed"));
    }
}
