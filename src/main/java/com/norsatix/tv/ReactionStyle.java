/*
 * Keeps a process-wide map of the user's vote per post and restyles a host view's like, dislike
 * and bookmark buttons from it. remember and clear change the map. refresh reads postId, the
 * buttons and watchlisted from the host's private fields by reflection, then passes each button to
 * tint with its selected state and colour. tint saves each button's first background for restoring
 * on deselection.
 */
package com.norsatix.tv;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class ReactionStyle {
    /**
     * Votes are compared with "like" and "dislike", so any other value, or none, leaves both
     * buttons unselected.
     */
    private static final Map<String, String> votes = new ConcurrentHashMap<>();
    /**
     * Only the first background seen per button is stored, so later selected backgrounds never
     * replace it.
     */
    private static final Map<TextView, Drawable> originals = new WeakHashMap<>();

    private ReactionStyle() {}

    public static void remember(String postId, String vote) { votes.put(postId, vote); }

    public static void clear() { votes.clear(); }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * A selected button gets a rounded fill of colorText, with a 3dp white stroke when focused and
     * a 1dp same-coloured stroke otherwise. A deselected button takes the host's focusStyles
     * drawable for its current focus state, or the saved original if that lookup fails. Text and
     * icons always end up white.
     */
    private static void tint(Object owner, TextView view, boolean selected, String colorText) {
        if (!originals.containsKey(view)) originals.put(view, view.getBackground());
        view.setSelected(selected);
        view.setBackgroundTintList(null);
        if (selected) {
            float scale = view.getResources().getDisplayMetrics().density;
            StateListDrawable background = new StateListDrawable();
            boolean[] states = {true, false};
            for (boolean focused : states) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(Color.parseColor(colorText));
                drawable.setCornerRadius(10f * scale);
                drawable.setStroke((int) ((focused ? 3 : 1) * scale),
                        focused ? 0xffffffff : Color.parseColor(colorText));
                // The focused state is added first because StateListDrawable uses the first match;
                // the empty state set matches everything and must come last.
                background.addState(focused ? new int[]{android.R.attr.state_focused} : new int[0], drawable);
            }
            view.setBackground(background);
        } else {
            Drawable normal = originals.get(view);
            try {
                Object styles = ((Map<?, ?>) field(owner, "focusStyles")).get(view);
                Method method = styles.getClass().getMethod(view.hasFocus() ? "getFocus" : "getNormal");
                method.setAccessible(true);
                normal = (Drawable) method.invoke(styles);
            } catch (Exception ignored) {}
            view.setBackground(normal);
        }
        view.setTextColor(0xffffffff);
        for (Drawable drawable : view.getCompoundDrawablesRelative()) {
            if (drawable != null) drawable.mutate().setTint(0xffffffff);
        }
    }

    public static void refresh(Object owner) {
        try {
            String id = String.valueOf(field(owner, "postId"));
            String vote = votes.get(id);
            tint(owner, (TextView) field(owner, "likeBtn"), "like".equals(vote), "#166534");
            tint(owner, (TextView) field(owner, "dislikeBtn"), "dislike".equals(vote), "#991B1B");
            // A failure here, such as a null watchlisted, is logged and skips styling the
            // bookmark.
            boolean watchlisted = (Boolean) field(owner, "watchlisted");
            TextView bookmark = (TextView) field(owner, "bookmarkBtn");
            tint(owner, bookmark, watchlisted, "#B8860B");
            // The bookmark's lighter text and icon colours are applied on top of tint's white.
            if (watchlisted) {
                bookmark.setTextColor(Color.parseColor("#FFF3C4"));
                for (Drawable drawable : bookmark.getCompoundDrawablesRelative()) {
                    if (drawable != null) drawable.mutate().setTint(Color.parseColor("#FFE08A"));
                }
            }
        } catch (Exception error) {
            Log.e("NorsatixStyle", "Selection style unavailable", error);
        }
    }
}
