/*
 * Extends the AppCompat spinner so that choosing the already selected position still notifies the
 * OnItemSelectedListener. The platform spinner stays silent when the position does not change.
 * Each override records whether the position is unchanged, delegates to the superclass, and then
 * fires the listener itself only in that case.
 */
package com.github.solvavik.nexusdialog.helper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class NDSpinner extends AppCompatSpinner {

    public NDSpinner(Context context) {
        super(context);
    }

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NDSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Compared before the super call, because the call updates the selected position. A
        // changed position is already reported by the superclass, so firing here too would notify
        // twice.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        // A spinner without a listener just delegates.
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(
                    this,
                    getSelectedView(),
                    position,
                    getSelectedItemId()
            );
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(
                    this,
                    getSelectedView(),
                    position,
                    getSelectedItemId()
            );
        }
    }

}
