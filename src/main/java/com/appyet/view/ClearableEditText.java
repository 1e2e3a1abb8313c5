/*
 * Shows a clear icon as the left or right compound drawable whenever the field holds text. A text
 * watcher and setClearIconLocation both route through updateClearIcon, so the icon always follows
 * the current text and side. onTouchEvent tests a finished tap against the icon's strip at that
 * edge before emptying the field and notifying the listener.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.soccer.prediction.betting.tips.app.R;

/**
 * An edit text with a clear icon on its left or right side, shown while there is text. Tapping
 * the icon empties the field and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText {
    public enum Location { LEFT, RIGHT }

    public interface Listener {
        void didClearText();
    }

    public Location location = Location.RIGHT;
    public Listener listener;
    public Drawable clearIcon;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // mutate gives this view its own drawable state, so changes to it don't reach other users
        // of the same resource.
        clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_clear).mutate();
        // setCompoundDrawables draws with the bounds already set, so the intrinsic size has to be
        // set here.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        // Sets the first state for text given before the watcher was added, such as text from XML.
        updateClearIcon();
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        updateClearIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void updateClearIcon() {
        Drawable icon = length() > 0 ? clearIcon : null;
        Drawable[] drawables = getCompoundDrawables();
        // The top and bottom drawables are kept. The side not chosen is cleared, so moving the
        // icon from right to left also removes it from the right.
        setCompoundDrawables(location == Location.LEFT ? icon : null, drawables[1],
                location == Location.RIGHT ? icon : null, drawables[3]);
    }

    /**
     * A tap that ends on the shown icon clears the text; any other touch is the edit text's own.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting counts, and only while there is text to clear.
        if (length() > 0 && event.getAction() == MotionEvent.ACTION_UP && isOnClearIcon(event.getX())) {
            setText("");
            if (listener != null) {
                listener.didClearText();
            }
            // The event is consumed, so the edit text does not also handle this lift.
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isOnClearIcon(float x) {
        int width = clearIcon.getBounds().width();
        if (location == Location.LEFT) {
            return x <= getPaddingLeft() + width;
        }
        // The right-edge strip includes the padding. For example, a 300 px wide view with 16 px
        // right padding and a 48 px icon takes taps at x ≥ 236.
        return x >= getWidth() - getPaddingRight() - width;
    }
}
