/*
 * Walks a view tree depth first, with each parent added before its children. A view that isn't
 * VISIBLE is dropped together with everything below it. The text dump, the text lookup and the
 * click-listener lookup are all built on that walk.
 */
package com.galtalor.kit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads a view tree as a person would: the texts it shows, and the views to tap. */
public final class Views {
    private Views() {
    }

    /** The visible texts below the view, one a line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Buttons and EditTexts are TextViews too, so their texts are in the dump, and an empty
        // text still gives an empty line.
        collect(view, TextView.class, new ArrayList<>()).forEach(tv -> sb.append(tv.getText()).append('\n'));
        return sb.toString();
    }

    /** The visible TextView below the view that shows exactly this text, else the first whose text contains it. */
    public static TextView find(View view, String part) {
        List<TextView> all = collect(view, TextView.class, new ArrayList<>());
        for (TextView tv : all) {
            // An exact match wins over an earlier view that only contains the text: for texts "ab"
            // then "a", searching "a" returns the second.
            if (tv.getText().toString().equals(part)) return tv;
        }
        for (TextView tv : all) {
            if (tv.getText().toString().contains(part)) return tv;
        }
        return null;
    }

    /** The first visible view below root whose click listener passes the test. */
    public static View withListener(View root, java.util.function.Predicate<View.OnClickListener> test) {
        for (View v : collect(root, View.class, new ArrayList<>())) {
            // The listener is read through Robolectric's shadow, and views without one are
            // skipped; null comes back when none passes.
            View.OnClickListener l = org.robolectric.Shadows.shadowOf(v).getOnClickListener();
            if (l != null && test.test(l)) return v;
        }
        return null;
    }

    public static <T extends View> List<T> collect(View view, Class<T> type, List<T> out) {
        // GONE and INVISIBLE both stop the walk here, so a visible child of a hidden parent is
        // never reached.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, out);
        }
        return out;
    }
}
