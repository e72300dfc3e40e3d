package com.alvivo.android.toptopteam;

import static com.alvivo.android.toptopteam.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebLinkTest {

    private static ListView home() {
        signedIn("2");
        return HomeTest.homeList(open(MainActivity.class), 5);
    }

    /** The system WebView's part: a picker's answer, OK with a Uri, becomes that one Uri. */
    private static void systemWebView() throws Exception {
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        Object parser = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[]{statics}, (p, m, args) ->
                m.getName().equals("parseFileChooserResult") && (int) args[0] == Activity.RESULT_OK && args[1] != null
                        ? new Uri[]{((Intent) args[1]).getData()} : null);
        Object factory = Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[]{provider}, (p, m, args) ->
                m.getName().equals("getStatics") ? parser : null);
        Field instance = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, factory);
    }

    @Test
    public void aLinkOpensItsPageForTheUserAndItsFileInputGetsThePickersAnswer() throws Exception {
        systemWebView();
        row(home(), 3).findViewById(R.id.contestButton).performClick();
        HomeLinkActivity link = follow(HomeLinkActivity.class);
        WebView page = link.findViewById(R.id.webView);
        assertEquals("https://app-server.example/catalogo?android=1&user=2", shadowOf(page).getLastLoadedUrl());

        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> input = value -> answer[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, input, params));
        ShadowActivity.IntentForResult picker = shadowOf(link).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(link).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer[0]);
    }

    @Test
    public void aGpsLinkAddsTheLocationAndNeedsOne() {
        allowLocation(false);
        ListView list = home();
        row(list, 4).findViewById(R.id.contestButton).performClick();
        assertNull(started());

        allowLocation(true);
        row(list, 4).findViewById(R.id.contestButton).performClick();
        HomeLinkActivity link = follow(HomeLinkActivity.class);
        fix();
        WebView page = link.findViewById(R.id.webView);
        waitUntil("the page", () -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("https://app-server.example/visitas?android=1&user=2&lat=9.935000&lon=-84.090000", shadowOf(page).getLastLoadedUrl());
    }
}
