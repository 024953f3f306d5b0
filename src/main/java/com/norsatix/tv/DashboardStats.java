/*
 * Shows a subscription and activity panel at the top of the account screen's user box, built from
 * the dashboard JSON cached in BackendBridge. attach reads the account screen's state through
 * ReactionStyle.field, moves the user box into a scroll view the first time, and replaces any
 * earlier Meter with a new one. Meter fixes a countdown deadline on the elapsed-realtime clock
 * when it is built. While attached, it redraws itself once a second to show a progress arc, a
 * day/hour/minute/second countdown and four counters.
 */
package com.norsatix.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds no state of its own: every call works from the account view passed in and the dashboard
 * currently held by BackendBridge.
 */
public final class DashboardStats {
    /**
     * Adds the counter panel to the account screen's user box, but only when logged in, not loading,
     * and a dashboard is cached. Any failure, such as a missing field or a wrong type, is logged and
     * leaves the screen as it was.
     */
    public static void attach(Object accountView) {
        try {
            // Unboxing a null or non-Boolean value throws, so a missing flag ends up in the catch
            // below instead of showing the panel.
            if (!(Boolean) ReactionStyle.field(accountView, "isLoggedIn") ||
                (Boolean) ReactionStyle.field(accountView, "userLoading")) return;
            JSONObject dashboard = BackendBridge.dashboard;
            if (dashboard == null) return;
            LinearLayout userBox = (LinearLayout) ReactionStyle.field(accountView, "userBox");
            // The wrap runs only once: after it the box's parent is the ScrollView, which is not a
            // LinearLayout, so later calls skip straight to the meter refresh.
            if (userBox.getParent() instanceof LinearLayout) {
                LinearLayout side = (LinearLayout) userBox.getParent();
                side.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // A view can have only one parent, so the box must leave the side column before
                // the scroll view can take it.
                side.removeView(userBox);
                ScrollView scroller = new ScrollView(userBox.getContext());
                scroller.setTag("norsatix-counter-scroll");
                scroller.setVerticalScrollBarEnabled(false);
                // The scroller takes focus only when no child wants it, so D-pad focus still
                // reaches the meter and other children inside the box.
                scroller.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                scroller.addView(userBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // A height of 0 with weight 1 makes the scroller fill whatever vertical space the
                // side column has left.
                side.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
            // Walks backwards so removing a child does not shift the index of children still to be
            // checked; repeated attach calls therefore leave exactly one Meter.
            for (int i = userBox.getChildCount() - 1; i >= 0; i--)
                if (userBox.getChildAt(i) instanceof Meter) userBox.removeViewAt(i);
            Meter meter = new Meter(userBox.getContext(), dashboard);
            float density = userBox.getResources().getDisplayMetrics().density;
            // Index 0 puts the panel above the existing user box content, and 255dp matches the
            // drawing, whose lowest label sits at 237dp; at density 2 this is 510 px.
            userBox.addView(meter, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(255 * density)));
        } catch (Exception e) { Log.e("NorsatixDashboard", "Counters unavailable", e); }
    }

    /**
     * Custom view that paints the panel. It acts as its own Runnable so that it can repost itself
     * as a one-second redraw tick.
     */
    private static final class Meter extends View implements Runnable {
        final JSONObject data, subscription;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Typeface font;
        final float density;
        final long ends;
        Meter(Context c, JSONObject d) {
            super(c); data = d;
            JSONObject s = d.optJSONObject("subscription");
            subscription = s == null ? new JSONObject() : s;
            density = getResources().getDisplayMetrics().density;
            long remaining = SubscriptionClock.remaining(subscription, System.currentTimeMillis());
            long now = SystemClock.elapsedRealtime();
            // When expires_at is missing, the remaining time is counted from the dashboard capture
            // time, so time since capture is already used up. For example, 3600 s remaining with a
            // capture at 10,000 ms gives ends = 3,610,000.
            long base = BackendBridge.dashboardCapturedAt > 0L
                ? BackendBridge.dashboardCapturedAt : now;
            // Deadline on the elapsed-realtime clock; -1 when no end date is known.
            ends = remaining < 0L ? -1L :
                remaining * 1000L +
                (subscription.optLong("expires_at") <= 0L ? base : now);
            Typeface t = Typeface.DEFAULT;
            // If the asset cannot be loaded, the default typeface stays in use and construction
            // continues.
            try { t = Typeface.createFromAsset(c.getAssets(), "fonts/IRANYekanXFaNum-DemiBold.ttf"); } catch (Exception ignored) {}
            font = t;
            setFocusable(true); setFocusableInTouchMode(true);
            setContentDescription("وضعیت اشتراک و شمارنده‌های فعالیت");
        }
        /**
         * The tick starts only once the view is in a window. Removing callbacks on detach stops
         * the reposting loop, so a detached meter stops redrawing.
         */
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); post(this); }
        @Override protected void onDetachedFromWindow() { removeCallbacks(this); super.onDetachedFromWindow(); }
        @Override public void run() { invalidate(); postDelayed(this, 1000L); }

        /**
         * The paint is shared with the arc drawing, which leaves it in STROKE style, so each label
         * resets style, alignment, typeface and size before drawing.
         */
        private void label(Canvas canvas, String value, float x, float y, float size, int color) {
            paint.setColor(color); paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(font);
            paint.setTextSize(size); canvas.drawText(value, x, y, paint);
        }
        @Override protected void onDraw(Canvas canvas) {
            // After scaling, every coordinate below is in dp, and w is the width in dp; restore at
            // the end undoes the scale.
            super.onDraw(canvas); canvas.save();
            canvas.scale(density, density);
            float w = getWidth() / density, cx = w / 2f;
            int gold = Color.rgb(229, 173, 49), muted = Color.rgb(165, 177, 190);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(8f);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(Color.rgb(46, 55, 64));
            RectF arc = new RectF(cx - 48, 12, cx + 48, 108);
            // Android angles run clockwise from 3 o'clock, so starting at 135° and sweeping 270°
            // draws a ring whose 90° gap faces down.
            canvas.drawArc(arc, 135, 270, false, paint);
            // A missing percent reads as 0 and the value is clamped to 0..100. For example, 40
            // gives a gold sweep of 108°, and 150 is drawn as a full 270°.
            int p = Math.max(0, Math.min(100, subscription.optInt("percent")));
            paint.setColor(gold); canvas.drawArc(arc, 135, 270 * p / 100f, false, paint);
            label(canvas, p + "٪", cx, 66, 24, gold);
            label(canvas, "اعتبار باقی‌مانده", cx, 87, 11, muted);
            // Adding 999 before dividing rounds up, so 1 ms left still shows 1 s; the max keeps
            // the count at 0 once the deadline has passed.
            long left = Math.max(0, (ends - SystemClock.elapsedRealtime() + 999) / 1000);
            // Inactive is checked first, so an inactive subscription never shows the unknown-end
            // message or a countdown.
            if (!subscription.optBoolean("active")) {
                label(canvas, "اشتراک فعال ندارید", cx, 145, 16, Color.WHITE);
            } else if (ends < 0) {
                label(canvas, "اشتراک فعال", cx, 136, 16, Color.WHITE);
                label(canvas, "تاریخ پایان از سرور دریافت نشد", cx, 158, 12, muted);
            } else {
                // Splits seconds into fields; for example, 90061 s gives 1 day, 1 hour, 1 minute
                // and 1 second.
                long[] parts = {left / 86400, left / 3600 % 24, left / 60 % 60, left % 60};
                String[] units = {"روز", "ساعت", "دقیقه", "ثانیه"};
                // Each slot is a quarter of the width minus a 24dp margin, capped at 62dp. Slot
                // i=0 (days) is placed rightmost and seconds leftmost.
                float step = Math.min(62f, (w - 24f) / 4f);
                for (int i = 0; i < 4; i++) {
                    float x = cx + (1.5f - i) * step;
                    paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(30, 39, 50));
                    canvas.drawRoundRect(new RectF(x - step*.43f, 116, x + step*.43f, 150), 6, 6, paint);
                    label(canvas, String.format(Locale.US, "%02d", parts[i]), x, 140, 18, Color.WHITE);
                    label(canvas, units[i], x, 170, 11, muted);
                }
            }
            // Counters come from "stats", or from "counters" when "stats" is absent.
            JSONObject counts = data.optJSONObject("stats");
            if (counts == null) counts = data.optJSONObject("counters");
            String[][] items = {{"watchlist", "نشان‌شده"}, {"history", "تماشا"}, {"tickets", "تیکت‌ها"}, {"requests", "درخواست‌ها"}};
            for (int i = 0; i < 4; i++) {
                // Lookup order is counts[key], then counts[key_count], then a top-level key_count;
                // if none is found, a dash is shown.
                Object raw = counts == null ? null : counts.opt(items[i][0]);
                if (raw == null && counts != null) raw = counts.opt(items[i][0] + "_count");
                if (raw == null) raw = data.opt(items[i][0] + "_count");
                // Four equal columns centred at 1/8, 3/8, 5/8 and 7/8 of the width, filled left to
                // right in item order.
                float x = w * ((i + .5f) / 4f);
                label(canvas, raw == null ? "—" : raw.toString(), x, 213, 21, gold);
                label(canvas, items[i][1], x, 237, 11, muted);
            }
            canvas.restore();
        }
    }
}
