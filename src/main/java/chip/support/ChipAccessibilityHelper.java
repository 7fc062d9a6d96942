package chip.support;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import br.com.cymera.crianca.R;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;

import m0.i;

import chip.support.f_2;

/**
 * Presents the chip to accessibility services as virtual view 0, plus the close icon as virtual
 * view 1 when it applies.
 */
public final class ChipAccessibilityHelper extends t0.b_2 {
    public final Chip chip;

    public ChipAccessibilityHelper(Chip chip, Chip host) {
        super(host);
        this.chip = chip;
    }

    @Override // t0.b_2
    public final void l(ArrayList arrayList) {
        // Id 0 is always listed first. Id 1 is added only when chip.c(), drawable.S and a non-null
        // chip.p all hold.
        arrayList.add(0);
        Rect rect = Chip.E;
        Chip chip = this.chip;
        if (chip.c()) {
            f_2 drawable = chip.m;
            if ((drawable != null && drawable.S) && chip.p != null) {
                arrayList.add(1);
            }
        }
    }

    @Override // t0.b_2
    public final void o(int viewId, i node) {
        AccessibilityNodeInfo accessibilityNodeInfo = node.a;
        if (viewId == 1) {
            Chip chip = this.chip;
            CharSequence closeIconContentDescription = chip.getCloseIconContentDescription();
            // Fallback description: the chip text is formatted into the close-icon string, with
            // empty text passed as "". Trimming removes any space left around the empty text.
            if (closeIconContentDescription == null) {
                CharSequence text = chip.getText();
                Context context = chip.getContext();
                int resId = R.string.mtrl_chip_close_icon_content_description;
                Object[] formatArgs = new Object[1];
                formatArgs[0] = TextUtils.isEmpty(text) ? "" : text;
                closeIconContentDescription = context.getString(resId, formatArgs).trim();
            }
            accessibilityNodeInfo.setContentDescription(closeIconContentDescription);
            accessibilityNodeInfo.setBoundsInParent(Chip.a(chip));
            node.b(m0.d_2.e);
            accessibilityNodeInfo.setEnabled(chip.isEnabled());
            return;
        }
        // Every other id, including 0, gets an empty description and the bounds in Chip.E.
        accessibilityNodeInfo.setContentDescription("");
        accessibilityNodeInfo.setBoundsInParent(Chip.E);
    }
}
