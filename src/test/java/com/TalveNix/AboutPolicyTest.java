/*
 * Robolectric tests of the About page and the policy page. They cover the about fragment's version
 * and policy rows, the GDPR row that MainActivity.eu_location controls, and the consent dialog
 * with its toast. They also cover the policy WebView's spinner, error page, link handling and back
 * navigation. Each test builds fresh activities, and the static flag that some tests change is put
 * back after every test, because it outlives a single test.
 */
package com.TalveNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class AboutPolicyTest {

    /**
     * Captured when JUnit creates the test instance, which happens before any test body changes
     * the static flag.
     */
    private final boolean eu = MainActivity.eu_location;

    @After
    public void restore() {
        MainActivity.eu_location = eu;
    }

    /**
     * The page's fragment sits in android.R.id.content, so it is looked up by that id and cast to
     * a PreferenceFragment to reach its preferences by key.
     */
    private static PreferenceFragment about(AboutPageActivity_v11 a) {
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void aboutPageShowsVersionAndPolicyLink() {
        AboutPageActivity_v11 a = Robolectric.buildActivity(AboutPageActivity_v11.class).setup().get();
        PreferenceFragment f = about(a);
        assertEquals("1.0", f.findPreference("prefkey_version").getSummary().toString());
        Preference policy = f.findPreference("prefkey_policy");
        // Invokes the listener directly instead of performing a click, then checks which activity
        // the page tried to start.
        policy.getOnPreferenceClickListener().onPreferenceClick(policy);
        assertEquals(PolicyPageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gdprRowOnlyInTheEea() {
        // The flag is read while the page is built, so each value needs its own freshly built
        // activity; a row left out of the screen makes findPreference return null.
        MainActivity.eu_location = false;
        assertNull(about(Robolectric.buildActivity(AboutPageActivity_v11.class).setup().get()).findPreference("prefkey_gdpr_change"));
        MainActivity.eu_location = true;
        assertNotNull(about(Robolectric.buildActivity(AboutPageActivity_v11.class).setup().get()).findPreference("prefkey_gdpr_change"));
    }

    @Test
    public void withdrawingStoredConsent() {
        MainActivity.eu_location = true;
        AboutPageActivity_v11 a = Robolectric.buildActivity(AboutPageActivity_v11.class).setup().get();
        // commit() writes synchronously, so the consent is on disk before the second activity
        // reads it during its build.
        a.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("gdpr_consent", true).commit();
        // consent is read when the page is built
        a = Robolectric.buildActivity(AboutPageActivity_v11.class).setup().get();
        Preference gdpr = about(a).findPreference("prefkey_gdpr_change");
        gdpr.getOnPreferenceClickListener().onPreferenceClick(gdpr);
        // Idling the main looper lets the dialog or toast posted by the click appear before the
        // test looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming must store false for the consent (the read uses true as its default, so a
        // missing key would fail), show the restart toast and finish the page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(a.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("gdpr_consent", true));
        assertEquals(a.getString(R.string.pref_gdpr_toast_restart), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutConsentOnlyTheToast() {
        MainActivity.eu_location = true;
        AboutPageActivity_v11 a = Robolectric.buildActivity(AboutPageActivity_v11.class).setup().get();
        // Remembering the latest dialog before the click lets the test prove that no new dialog
        // appeared without stored consent.
        Dialog before = ShadowDialog.getLatestDialog();
        Preference gdpr = about(a).findPreference("prefkey_gdpr_change");
        gdpr.getOnPreferenceClickListener().onPreferenceClick(gdpr);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.pref_gdpr_toast_restart), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertFalse(a.isFinishing());
    }

    @Test
    public void policyPageLoadsShowsSpinnerAndErrorAndGoesBack() {
        PolicyPageActivity a = Robolectric.buildActivity(PolicyPageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = a.findViewById(R.id.webview_main);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://app2.example/talvenix/policy/index_en.html", shadow.getLastLoadedUrl());

        // The activity's own client is driven by hand through a page load: start, an error, then
        // finish.
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(web, shadow.getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading_spinner).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // an image of the page that fails to load leaves the page shown
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        // The proxy answers false to every method, so isForMainFrame() is false and the failure
        // counts as a sub-resource one, which must not bring up the error page.
        client.onReceivedError(web, image, null);
        client.onPageFinished(web, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, a.findViewById(R.id.webview_error_page).getVisibility());
        // The older four-argument callback reports a failure of the page itself; -2 is
        // WebViewClient.ERROR_HOST_LOOKUP. After it, finishing the load must hide the spinner and
        // show the error page.
        client.onReceivedError(web, -2, "offline", shadow.getLastLoadedUrl());
        client.onPageFinished(web, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, a.findViewById(R.id.loading_spinner).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.webview_error_page).getVisibility());

        // a link that no app opens is dropped
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), starting an intent that no activity handles throws, so
        // returning true here shows the client handled the link itself, without crashing and
        // without letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(web, "nosuchapp:page"));

        // While the WebView has history, back steps within it and keeps the activity open; once
        // there is none, back finishes the activity.
        shadow.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadow.setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
