package com.taldafen.client;

/**
 * Host-provided soft keyboard, installed through {@link ObmedexSoftKeyboard}.
 */
public interface ObmedexKeyboardHost {

    /** Show the keyboard with the given initial text. */
    void show(String initialText, boolean passwordMode);

    /** Hide it. */
    void hide();
}
