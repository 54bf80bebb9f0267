/*
 * Checks that GoogleSignInBridge turns each credential outcome into exactly one JSON event string.
 * Each case sets the Robolectric shadow of the Activity's CredentialManager to a response or an
 * error, or leaves its default no-credential error. It then signs in with request id 7, drains the
 * main looper and parses the single event. The cases cover the ok event, the unavailable,
 * no_account, cancel and failed error kinds, and message trimming.
 */
package com.ixsatro.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInBridgeTest
{
    /**
     * Credential type the tests treat as a Google ID token; any other type is expected to be
     * rejected as unexpected.
     */
    private static final String GOOGLE = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private ShadowCredentialManager service()
    {
        // Shadow.extract yields the ShadowCredentialManager behind this Activity's manager, so
        // answer and fail set what the next getCredential replies.
        return Shadow.extract(activity.getSystemService(CredentialManager.class));
    }

    private JSONObject signIn(String serverClientId) throws Exception
    {
        List<String> events = new ArrayList<>();
        new GoogleSignInBridge(activity, events::add).signIn(7, "nonce-1", serverClientId);
        // The bridge may deliver its reply through the main looper, so it is drained before
        // counting; the size check prints the whole list on failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(events.toString(), 1, events.size());
        return new JSONObject(events.get(0));
    }

    private JSONObject answered(String type, Bundle data) throws Exception
    {
        // answer clears any earlier error, so a response set here always wins over a previous
        // fail.
        service().answer(new GetCredentialResponse(new Credential(type, data)));
        return signIn("client-1");
    }

    private JSONObject failed(String type, String msg) throws Exception
    {
        service().fail(new GetCredentialException(type, msg));
        return signIn("client-1");
    }

    @Test
    public void googleIdTokenGivesOk() throws Exception
    {
        Bundle data = new GoogleIdTokenCredential("user@example.com", "token-abc",
                null, null, null, null, null).getData();
        // The token is reported but the email id is not; keys must appear in this order, because
        // the whole string is compared.
        assertEquals("{\"ev\":\"ok\",\"req\":7,\"provider\":\"google\",\"idToken\":\"token-abc\"}",
                answered(GOOGLE, data).toString());
    }

    @Test
    public void eachErrorKindIsMapped() throws Exception
    {
        // With the credential service marked absent, the expected error is "unavailable";
        // availability is restored at once so the later calls reach the shadow.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        assertEquals("unavailable", signIn("client-1").getString("error"));
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, true);

        // Nothing was set on the shadow, so its default no-credential error applies; msg is the
        // exception's simple class name, ": ", then its message.
        JSONObject none = signIn("client-1");
        assertEquals("error", none.getString("ev"));
        assertEquals(7, none.getInt("req"));
        assertEquals("google", none.getString("provider"));
        assertEquals("no_account", none.getString("error"));
        assertEquals("NoCredentialException: No credentials available", none.getString("msg"));

        assertEquals("cancel", failed(GetCredentialException.TYPE_USER_CANCELED, "closed")
                .getString("error"));

        // A 300-character message is cut to 200: the 31-character prefix
        // "GetCredentialUnknownException: " plus 169 x's.
        String msg = failed(GetCredentialException.TYPE_UNKNOWN, "x".repeat(300)).getString("msg");
        assertEquals(200, msg.length());
        assertEquals("GetCredentialUnknownException: xxx", msg.substring(0, 34));
    }

    @Test
    public void unusableCredentialsFail() throws Exception
    {
        // A non-Google credential type yields "credencial inesperada: " followed by that type.
        assertEquals("credencial inesperada: com.example.OTHER",
                answered("com.example.OTHER", new Bundle()).getString("msg"));

        // The bundle holds an id but no token, so parsing it as a Google credential must fail; msg
        // is "createFrom: " plus the exception's simple name.
        Bundle noToken = new Bundle();
        noToken.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", "user");
        JSONObject rejected = answered(GOOGLE, noToken);
        assertEquals("failed", rejected.getString("error"));
        assertEquals("createFrom: GoogleIdTokenParsingException", rejected.getString("msg"));

        // An empty server client id makes building the request throw; only the class name before
        // the colon is checked.
        JSONObject noClient = signIn("");
        assertEquals("failed", noClient.getString("error"));
        assertEquals("IllegalArgumentException", noClient.getString("msg").split(":")[0]);
    }
}
