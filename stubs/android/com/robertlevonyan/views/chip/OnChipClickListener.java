// Stand-in for the chip library's OnChipClickListener: called when a Chip is tapped.
package com.robertlevonyan.views.chip;

import android.view.View;

public interface OnChipClickListener {
    void onChipClick(View v);
}
