/*
 * Turns a plan-list response into the shape the subscription screen reads, and runs checkout from
 * a plan card. open reads the stored session token and either asks for login or posts the plan id
 * to the backend on a worker thread. Back on the host view's thread, it shows the returned payment
 * URL as a QR overlay by reading and writing the host's private fields through reflection. The
 * weak busy set, keyed by host, blocks a second checkout for the same host while one is pending,
 * without keeping the host alive.
 */
package com.norsatix.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseFlow {
    private static final Set<Object> busy = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Plans come from a top-level "data" array, else data.plans, else data.subscriptions. Each
     * field tries the new name first: id before ID, title before name, days before duration,
     * original_price before price. DiscountPrice tries sale_price, then DiscountPrice, then price,
     * so a plan with only price 500 gets both prices 500. payurl is always left empty here.
     */
    public static JSONObject normalize(JSONObject root) throws JSONException {
        JSONObject data = root.optJSONObject("data");
        if (data == null) data = root;
        JSONArray plans = root.optJSONArray("data");
        if (plans == null) plans = data.optJSONArray("plans");
        if (plans == null) plans = data.optJSONArray("subscriptions");
        JSONArray subscriptions = new JSONArray();
        if (plans != null) {
            for (int index = 0; index < plans.length(); index++) {
                JSONObject plan = plans.optJSONObject(index);
                if (plan == null) continue;
                subscriptions.put(new JSONObject()
                        .put("ID", plan.opt("id") == null ? plan.opt("ID") : plan.opt("id"))
                        .put("name", plan.optString("title", plan.optString("name")))
                        .put("duration", plan.optInt("days", plan.optInt("duration")))
                        .put("price", plan.optLong("original_price", plan.optLong("price")))
                        .put("DiscountPrice", plan.optLong("sale_price", plan.optLong("DiscountPrice", plan.optLong("price")))));
            }
        }
        return new JSONObject()
                .put("subscriptions", subscriptions)
                .put("payurl", "")
                .put("days", data.optInt("days"))
                .put("topmessage", root.optString("purchase_top_message", root.optString("top_message", data.optString("topmessage")))
        );
    }

    /**
     * Looks up only fields declared on the target's runtime class; an inherited field throws
     * NoSuchFieldException.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public static void open(Object owner, View card, Object plan) {
        View view = (View) owner;
        Context context = view.getContext();
        // Returns silently while this host has a checkout pending, so repeated clicks are ignored.
        if (busy.contains(owner)) return;
        String token = context.getSharedPreferences("filmkio_session", Context.MODE_PRIVATE)
                .getString("session_token", "");
        // Without a token, shows a login prompt and invokes the host's onRequireLogin as a Kotlin
        // Function0 through reflection. A missing field or failed call is only logged.
        if (token.isEmpty()) {
            Toast.makeText(context, "برای خرید اشتراک ابتدا وارد حساب شوید", Toast.LENGTH_LONG).show();
            try {
                Object request = ReactionStyle.field(owner, "onRequireLogin");
                if (request != null) Class.forName("kotlin.jvm.functions.Function0").getMethod("invoke").invoke(request);
            } catch (Exception error) {
                Log.e("NorsatixPurchase", "Login unavailable", error);
            }
            return;
        }

        // The host is marked busy and the card disabled before the thread starts. Both are undone
        // in the posted callback, which runs whether the request succeeded or threw.
        busy.add(owner);
        card.setEnabled(false);
        Toast.makeText(context, "در حال آماده‌سازی لینک پرداخت…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String payurl = "";
            String message = "خطا در دریافت لینک پرداخت؛ دوباره تلاش کنید";
            try {
                // getId is called reflectively and its string form is sent in the JSON body, with
                // the token in the x-fk-session header.
                Object id = plan.getClass().getMethod("getId").invoke(plan);
                Map<String, String> headers = new HashMap<>();
                headers.put("x-fk-session", token);
                JSONObject response = new JSONObject(BackendBridge.request(
                        "", "/StartSubscription", "POST", Collections.emptyMap(),
                        headers, new JSONObject().put("plan", String.valueOf(id)).toString(), false));
                JSONObject data = response.optJSONObject("data");
                if (response.optBoolean("success") && data != null) {
                    payurl = data.optString("redirect", data.optString("redirect_url", data.optString("url")));
                }
                // Only http(s) URLs are accepted. Anything else, including a missing redirect,
                // leaves payurl empty so the error toast is shown.
                if (!payurl.startsWith("https://") && !payurl.startsWith("http://")) payurl = "";
                // A server message replaces the default error text, but it is only shown when no
                // URL was obtained.
                if (response.has("message")) message = response.optString("message");
            } catch (Exception error) {
                Log.e("NorsatixPurchase", "Checkout unavailable", error);
            }
            String finalPayurl = payurl;
            String finalMessage = message;
            view.post(() -> {
                // State is cleared before the attachment check, so a host that has left the window
                // is not stuck busy.
                busy.remove(owner);
                card.setEnabled(true);
                if (!view.isAttachedToWindow()) return;
                if (finalPayurl.isEmpty()) {
                    Toast.makeText(context, finalMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // The QR bitmap is sized at 260dp converted by screen density, e.g. 520px at
                    // density 2. lastFocusedCard and qrOpen are set on the host before the overlay
                    // appears, and focus goes to the close button. Any reflection failure shows an
                    // error toast instead of the overlay.
                    Class<?> qr = Class.forName("com.daldeno.nativescreen.purchase.QrUtils");
                    Object bitmap = qr.getMethod("createQrBitmap", String.class, int.class)
                            .invoke(qr.getField("INSTANCE").get(null), finalPayurl,
                                    (int) (260 * context.getResources().getDisplayMetrics().density));
                    ((ImageView) ReactionStyle.field(owner, "qrImage")).setImageBitmap((Bitmap) bitmap);
                    ((TextView) ReactionStyle.field(owner, "qrTitle")).setText("برای خرید " +
                            plan.getClass().getMethod("getName").invoke(plan) + "، بارکد زیر را اسکن کنید");
                    set(owner, "lastFocusedCard", card);
                    set(owner, "qrOpen", true);
                    View overlay = (View) ReactionStyle.field(owner, "qrOverlay");
                    overlay.setVisibility(View.VISIBLE);
                    overlay.setFocusable(true);
                    overlay.setFocusableInTouchMode(true);
                    ((View) ReactionStyle.field(owner, "qrCloseBtn")).requestFocus();
                } catch (Exception error) {
                    Log.e("NorsatixPurchase", "QR unavailable", error);
                    Toast.makeText(context, "نمایش بارکد با خطا مواجه شد", Toast.LENGTH_LONG).show();
                }
            });
        }, "NorsatixCheckout").start();
    }
}
