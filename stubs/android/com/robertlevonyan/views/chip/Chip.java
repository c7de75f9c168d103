// Stand-in for the chip library's Chip: a rounded, grey TextView with optional leading icon and a chip click listener.
// Use it in layouts without custom attributes; text and icon are set from code.
package com.robertlevonyan.views.chip;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class Chip extends TextView {
    private final float density;
    private Drawable chipIcon;
    private boolean hasIcon;

    public Chip(Context context) {
        this(context, null);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffe0e0e0);
        background.setCornerRadius(16 * density);
        setBackground(background);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine();
        setMinHeight((int) (32 * density));
        setPadding((int) (12 * density), 0, (int) (12 * density), 0);
        setCompoundDrawablePadding((int) (8 * density));
        setTextColor(0xde000000);
    }

    public void setChipText(String chipText) {
        setText(chipText);
    }

    public String getChipText() {
        return getText().toString();
    }

    public void setChipIcon(Drawable chipIcon) {
        this.chipIcon = chipIcon;
        updateIcon();
    }

    /** The icon shows only while hasIcon is true. */
    public void setHasIcon(boolean hasIcon) {
        this.hasIcon = hasIcon;
        updateIcon();
    }

    private void updateIcon() {
        Drawable icon = hasIcon ? chipIcon : null;
        if (icon != null) icon.setBounds(0, 0, (int) (24 * density), (int) (24 * density));
        setCompoundDrawables(icon, null, null, null);
    }

    public void setOnChipClickListener(OnChipClickListener listener) {
        setOnClickListener(listener == null ? null : listener::onChipClick);
    }
}
