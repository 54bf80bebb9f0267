/*
 * Checks PlayReviewBridge's review flow and its store-page opening through the events it emits.
 * The review case runs once against Robolectric without Play and once with a FakeReviewManager
 * from Play's testing library. The store-page cases read the intents Robolectric records as
 * started. Then, by making unresolved intents fail, they force first a failure and then a web
 * fallback.
 */
package com.ixsatro.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayReviewBridgeTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    /**
     * A new bridge per call; events are cleared first and the main looper drained after, so the
     * string holds only this call's events.
     */
    private String openStorePage(String packageId)
    {
        events.clear();
        new PlayReviewBridge(activity, events::add).openStorePage(packageId);
        shadowOf(Looper.getMainLooper()).idle();
        return events.toString();
    }

    @Test
    public void reviewFlowFailsWithoutPlayAndEndsWithIt()
    {
        // With no Play services the request step fails, and the first event must be a request
        // event with code -1.
        new PlayReviewBridge(activity, events::add).requestAndLaunch();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.get(0).startsWith("{\"ev\":\"request\",\"code\":-1,"));

        events.clear();
        try (MockedStatic<ReviewManagerFactory> factory = mockStatic(ReviewManagerFactory.class))
        {
            // The factory is mocked only while the bridge is built; FakeReviewManager answers both
            // request and launch with success.
            factory.when(() -> ReviewManagerFactory.create(any())).thenReturn(new FakeReviewManager(activity));
            new PlayReviewBridge(activity, events::add).requestAndLaunch();
        }
        // Draining happens after the static mock closes, so the flow's listeners run on the
        // manager already created, ending in one done event.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"ev\":\"done\",\"code\":0,\"msg\":\"\"}]", events.toString());
    }

    @Test
    public void storePageOpensAppThenWebOrFails()
    {
        // Robolectric starts any intent by default, so the app path succeeds: a market details URI
        // aimed at the com.android.vending package.
        assertEquals("[{\"ev\":\"store\",\"code\":0,\"msg\":\"app\"}]", openStorePage("com.example.game"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.game", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());

        // An empty package id falls back to this app's own package name.
        openStorePage("");
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());

        // checkActivities(true) makes starting an intent with no resolving activity throw
        // ActivityNotFoundException; with neither URI resolvable the event is storefail, code -1.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(openStorePage("com.example.game").startsWith(
                "[{\"ev\":\"storefail\",\"code\":-1,\"msg\":\"android.content.ActivityNotFoundException"));

        String web = "https://play.google.com/store/apps/details?id=com.example.game";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL gains a resolving browser, so the market intent still fails and the
        // bridge must fall back to the web page, msg "web".
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        assertEquals("[{\"ev\":\"store\",\"code\":0,\"msg\":\"web\"}]", openStorePage("com.example.game"));
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
