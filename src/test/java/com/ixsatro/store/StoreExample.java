package com.ixsatro.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part: starts an Activity, hands it and one Listener to the three bridges, calls
 * their jobs with sample values and prints every event. Run: mvn -q test -Dtest=StoreExample
 */
@RunWith(RobolectricTestRunner.class)
public class StoreExample
{
    @Test
    public void run()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();

        GoogleSignInBridge signIn = new GoogleSignInBridge(activity, events::add);
        PlayBillingBridge billing = new PlayBillingBridge(activity, events::add);
        PlayReviewBridge review = new PlayReviewBridge(activity, events::add);

        signIn.signIn(1, "sample-nonce", "sample-client-id.apps.googleusercontent.com");
        billing.connect();
        billing.purchase("coins_100", "account-1", "profile-1");
        billing.queryPurchases();
        review.requestAndLaunch();
        review.openStorePage("com.example.game");
        // Without Play the billing calls answer only after the library's reconnection attempts.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end
                && !(events.toString().contains("\"launch\"") && events.toString().contains("\"purchases\"")))
        {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(100);
        }
        billing.close();

        for (String event : events) System.out.println(event);
    }
}
