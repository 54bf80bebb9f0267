/*
 * Stand-in for the credential service (not the real one): a Robolectric shadow of the framework's
 * android.credentials.CredentialManager, registered in robolectric.properties. It answers as a
 * device with no Google account does: every request ends in the "no credential" error. A test may
 * hand the shadow of its Activity's manager another response or error; each test has new managers,
 * so that is forgotten between tests.
 */
package com.ixsatro.store;

import android.content.Context;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager
{
    private GetCredentialResponse response;
    private GetCredentialException error;

    public void answer(GetCredentialResponse r)
    {
        response = r;
        error = null;
    }

    public void fail(GetCredentialException e)
    {
        response = null;
        error = e;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request,
            CancellationSignal signal, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback)
    {
        GetCredentialResponse r = response;
        GetCredentialException e = error != null ? error : new GetCredentialException(
                GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available");
        executor.execute(() ->
        {
            if (r != null) callback.onResult(r);
            else callback.onError(e);
        });
    }
}
