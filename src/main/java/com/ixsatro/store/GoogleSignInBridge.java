package com.ixsatro.store;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GoogleSignInBridge — autenticação nativa com o Google via Android Credential
 * Manager (androidx.credentials).
 *
 * FLUXO
 * -----
 * signIn(req, nonce, serverClientId) dispara o seletor de conta nativo
 * (GetSignInWithGoogleOption + nonce). Ao concluir, emite UM JSON:
 *   {"ev":"ok",    "req":N,"provider":"google","idToken":"..."}
 *   {"ev":"error", "req":N,"provider":"google","error":K,"msg":"..."}
 *   // K: cancel | no_account | unavailable | failed
 *
 * REGRAS
 * ------
 *  - Chamada iniciada na thread principal, via runOnUiThread().
 *  - Erros nunca lançam exceção (sempre JSON).
 */
public final class GoogleSignInBridge
{
    public interface Listener { void onEvent(String json); }

    private final Activity activity;
    private final Listener listener;
    private final CredentialManager credentialManager;
    // Executor direto: o callback roda na mesma thread que entrega o resultado.
    private final Executor direct = Runnable::run;

    public GoogleSignInBridge(Activity activity, Listener listener)
    {
        this.activity = activity;
        this.listener = listener;
        this.credentialManager = CredentialManager.create(activity);
    }

    /**
     * Dispara o seletor de conta nativo do Google.
     * O resultado volta de forma assíncrona via Listener.onEvent.
     *
     * @param nonce valor embutido no id_token para o servidor conferir.
     */
    public void signIn(final int reqId, final String nonce, final String serverClientId)
    {
        // Garante a thread principal.
        activity.runOnUiThread(() -> {
            // This catch covers only synchronous failures while building the request or calling
            // getCredentialAsync. Asynchronous failures arrive through onError instead.
            try
            {
                GetSignInWithGoogleOption option = new GetSignInWithGoogleOption
                        .Builder(serverClientId)
                        .setNonce(nonce)
                        .build();

                GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(option)
                        .build();

                // The result callback runs on the direct executor, so handle(), error() and the
                // listener run on whichever thread delivers the result, which may not be the
                // thread that called signIn.
                credentialManager.getCredentialAsync(
                        activity,
                        request,
                        new CancellationSignal(),
                        direct,
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>()
                        {
                            @Override public void onResult(GetCredentialResponse result)
                            {
                                handle(reqId, result);
                            }

                            @Override public void onError(GetCredentialException e)
                            {
                                error(reqId, kindOf(e), e);
                            }
                        });
            }
            catch (RuntimeException e)
            {
                // Falha ao montar a requisição não derruba o app.
                error(reqId, "failed", e);
            }
        });
    }

    private void handle(int reqId, GetCredentialResponse result)
    {
        Credential credential = result != null ? result.getCredential() : null;

        // Only a CustomCredential of the Google ID token type is accepted. A null response, a null
        // credential or any other credential type ends as "failed", with the type, or "null", in
        // msg.
        if (credential instanceof CustomCredential
                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                        .equals(credential.getType()))
        {
            String idToken;
            try
            {
                // createFrom can throw on malformed credential data. Only the exception's simple
                // class name goes into msg, not its message.
                idToken = GoogleIdTokenCredential.createFrom(credential.getData())
                        .getIdToken();
            }
            catch (Exception e)
            {
                // Credencial do tipo certo porém inválida/corrompida.
                emitError(reqId, "failed", "createFrom: " + e.getClass().getSimpleName());
                return;
            }

            // A credential that parses but has a null or empty token still ends as "failed", so an
            // "ok" event always carries a non-empty idToken.
            if (idToken == null || idToken.isEmpty())
            {
                emitError(reqId, "failed", "GoogleIdTokenCredential sem idToken");
                return;
            }

            JSONObject r = new JSONObject();
            put(r, "ev",       "ok");
            put(r, "req",      reqId);
            put(r, "provider", "google");
            put(r, "idToken",  idToken);
            emit(r);
            return;
        }

        // Resposta veio, mas não é uma credencial Google reconhecida.
        emitError(reqId, "failed",
                "credencial inesperada: " + (credential == null ? "null"
                        : credential.getType()));
    }

    // Classifica o erro num código estável:
    //   cancel      → usuário fechou o seletor
    //   no_account  → nenhuma credencial disponível
    //   unavailable → provider não configurado / não suportado
    //   failed      → qualquer outra falha
    private static String kindOf(GetCredentialException e)
    {
        // Any GetCredentialException type not matched here maps to "failed", so the listener only
        // ever sees these four codes.
        if (e instanceof GetCredentialCancellationException)          return "cancel";
        if (e instanceof NoCredentialException)                       return "no_account";
        if (e instanceof GetCredentialProviderConfigurationException
         || e instanceof GetCredentialUnsupportedException)            return "unavailable";
        return "failed";
    }

    /**
     * The detail is formatted as "SimpleName: message", or just "SimpleName" when the message is
     * null, or "" when e is null.
     */
    private void error(int reqId, String errorCode, Exception e)
    {
        String detail = "";
        if (e != null)
        {
            detail = e.getClass().getSimpleName()
                    + (e.getMessage() != null ? ": " + e.getMessage() : "");
        }
        emitError(reqId, errorCode, detail);
    }

    private void emitError(int reqId, String errorCode, String msg)
    {
        JSONObject e = new JSONObject();
        put(e, "ev",       "error");
        put(e, "req",      reqId);
        put(e, "provider", "google");
        put(e, "error",    errorCode);
        if (msg == null) msg = "";
        // msg is capped at 200 UTF-16 chars. For example, a 350-char exception message keeps only
        // its first 200 chars.
        if (msg.length() > 200) msg = msg.substring(0, 200);
        put(e, "msg", msg);
        emit(e);
    }

    private void emit(JSONObject json)
    {
        // Listener exceptions are swallowed so a failing listener cannot break the credential
        // callback or the UI thread.
        try { listener.onEvent(json.toString()); }
        catch (RuntimeException ignored) { }
    }

    private static void put(JSONObject o, String k, Object v)
    {
        // A null value is stored as JSONObject.NULL, so the key still appears with JSON null. A
        // JSONException leaves the key absent instead of failing the event.
        try { o.put(k, v == null ? JSONObject.NULL : v); }
        catch (JSONException ignored) { }
    }
}
