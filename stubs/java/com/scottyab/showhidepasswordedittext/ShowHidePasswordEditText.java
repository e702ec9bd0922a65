/*
 * Stand-in for scottyab's ShowHidePasswordEditText (com.scottyab:showhidepasswordedittext), which
 * no registry serves. Own code: a password field whose text is shown or hidden again by a tap on
 * the eye icon at its right.
 */
package com.scottyab.showhidepasswordedittext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class ShowHidePasswordEditText extends AppCompatEditText {

    private boolean passwordVisible = false;

    public ShowHidePasswordEditText(Context context) {
        super(context);
        init();
    }

    public ShowHidePasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowHidePasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTransformationMethod(PasswordTransformationMethod.getInstance());
        setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable eye = getCompoundDrawables()[2];
        if (eye != null && event.getX() >= getWidth() - getPaddingRight() - eye.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                togglePasswordVisibility();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void togglePasswordVisibility() {
        passwordVisible = !passwordVisible;
        setTransformationMethod(passwordVisible ? null : PasswordTransformationMethod.getInstance());
        // Keeps the cursor at the end of the text.
        setSelection(length());
    }
}
