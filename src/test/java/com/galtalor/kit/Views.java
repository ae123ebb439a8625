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
        collect(view, TextView.class, new ArrayList<>()).forEach(tv -> sb.append(tv.getText()).append('\n'));
        return sb.toString();
    }

    /** The first visible TextView below the view whose text contains the given part. */
    public static TextView find(View view, String part) {
        for (TextView tv : collect(view, TextView.class, new ArrayList<>())) {
            if (tv.getText().toString().contains(part)) return tv;
        }
        return null;
    }

    public static <T extends View> List<T> collect(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, out);
        }
        return out;
    }
}
