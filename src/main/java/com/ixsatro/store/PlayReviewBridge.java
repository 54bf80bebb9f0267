package com.ixsatro.store;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.model.ReviewErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PlayReviewBridge — usa o In-App Review API do Google Play para exibir o
 * prompt de avaliação dentro do app.
 *
 * Retorna sinais em JSON:
 *   {"ev":"request","code":N,"msg":"..."} -> falha ao pedir o ReviewInfo
 *   {"ev":"launch", "code":N,"msg":"..."} -> falha ao lançar o prompt
 *   {"ev":"done"  , "code":0,"msg":""}    -> fluxo concluído (não diz se avaliou)
 *   {"ev":"store"/"storefail",...}        -> abriu (ou não) a página da loja
 *                                            via Intent.ACTION_VIEW
 */
public final class PlayReviewBridge
{
    public interface Listener { void onEvent(String json); }

    private final Activity activity;
    private final Listener listener;
    private final ReviewManager reviewManager;

    public PlayReviewBridge(Activity activity, Listener listener)
    {
        this.activity = activity;
        this.listener = listener;
        this.reviewManager = ReviewManagerFactory.create(activity.getApplicationContext());
    }

    public void requestAndLaunch()
    {
        activity.runOnUiThread(() ->
        {
            try
            {
                // The prompt is launched only after requestReviewFlow succeeds. A failed request
                // emits "request" and stops there.
                reviewManager.requestReviewFlow().addOnCompleteListener(requestTask ->
                {
                    if (!requestTask.isSuccessful()) {
                        emit("request", codeOf(requestTask.getException()),
                                String.valueOf(requestTask.getException()));
                        return;
                    }
                    launch(requestTask.getResult());
                });
            }
            catch (RuntimeException e)
            {
                // INTERNAL_ERROR marks a failure that did not come with a ReviewException error code.
                emit("request", ReviewErrorCode.INTERNAL_ERROR, "requestReviewFlow: " + e);
            }
        });
    }

    // Abre a página do app na Play. Tenta o app da Play Store primeiro
    // (market://) e cai pra web se essa intent explícita lançar exceção.
    public void openStorePage(String packageId)
    {
        activity.runOnUiThread(() ->
        {
            // A null or empty packageId falls back to this app's own package.
            String pkg = (packageId != null && !packageId.isEmpty()) ? packageId : activity.getPackageName();
            try
            {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + pkg));
                // Pinning the package makes startActivity throw when the Play Store app cannot
                // handle the intent, which triggers the web fallback below.
                marketIntent.setPackage("com.android.vending");
                activity.startActivity(marketIntent);
                emit("store", 0, "app");
            }
            catch (RuntimeException e)
            {
                try
                {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                    emit("store", 0, "web");
                }
                catch (RuntimeException e2)
                {
                    // -1 means neither the market nor the web intent could be started.
                    emit("storefail", -1, String.valueOf(e2));
                }
            }
        });
    }

    private void launch(ReviewInfo reviewInfo)
    {
        try
        {
            reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(launchTask ->
            {
                if (launchTask.isSuccessful()) {
                    // "done" only means the flow completed. It does not tell whether the prompt
                    // was shown or a rating was given.
                    emit("done", ReviewErrorCode.NO_ERROR, "");
                } else {
                    emit("launch", codeOf(launchTask.getException()), String.valueOf(launchTask.getException()));
                }
            });
        }
        catch (RuntimeException e)
        {
            emit("launch", ReviewErrorCode.INTERNAL_ERROR, "launchReviewFlow: " + e);
        }
    }

    /**
     * Any exception that is not a ReviewException, including null, maps to INTERNAL_ERROR.
     */
    private static int codeOf(Exception e) {
        return (e instanceof ReviewException) ? ((ReviewException) e).getErrorCode() : ReviewErrorCode.INTERNAL_ERROR;
    }

    private void emit(String event, int code, String msg)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("ev", event);
            json.put("code", code);
            json.put("msg", (msg != null) ? msg : "");
        }
        catch (JSONException ignored) { }

        // Listener exceptions are swallowed so they cannot escape into Play task callbacks.
        try { listener.onEvent(json.toString()); }
        catch (RuntimeException ignored) { }
    }
}
