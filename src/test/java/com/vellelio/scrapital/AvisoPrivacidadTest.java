/*
 * Checks the screen that shows the privacy notice or the terms in a WebView, chosen by the PAGINA
 * extra, against the test back end that serves the pages. One test fetches the URL each page
 * loaded and looks for its heading, then checks how the page's WebViewClient handles a tapped
 * link. The other checks that the wait dialog is dismissed when the screen is torn down mid-load.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** The privacy notice and the terms of use, as log in opens them (extra PAGINA). */
@RunWith(RobolectricTestRunner.class)
public class AvisoPrivacidadTest {

    @Before
    public void setUp() {
        TestBackEnd.start();
    }

    /**
     * Builds and fully sets up the activity, then answers the shadow of its WebView so the loaded
     * URL and the client can be read.
     */
    private ShadowWebView open(String pagina) {
        Intent intent = new Intent().putExtra("PAGINA", pagina);
        AvisoPrivacidad activity = Robolectric.buildActivity(AvisoPrivacidad.class, intent).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private static String fetch(String url) throws Exception {
        // The \A delimiter makes next return the whole stream as one string.
        try (InputStream in = new URL(url).openStream(); Scanner text = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return text.next();
        }
    }

    @Test
    public void eachPageLoadsItsTextAndALinkTappedStaysOnIt() throws Exception {
        ShadowWebView aviso = open("aviso");
        assertTrue(fetch(aviso.getLastLoadedUrl()).contains("Aviso de privacidad"));

        ShadowWebView terminos = open("terminos");
        assertTrue(fetch(terminos.getLastLoadedUrl()).contains("Términos y condiciones"));

        WebView view = new WebView(org.robolectric.RuntimeEnvironment.getApplication());
        // The client must claim the link (returning true), and the view it is handed must end up
        // on the page's own URL, not on the tapped one.
        assertTrue(aviso.getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost:8765/otra.html"));
        assertEquals(aviso.getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void leavingWhileThePageLoadsClosesTheWaitDialog() {
        // setup shows the wait dialog; it is taken before the lifecycle runs down to destroy.
        ActivityController<AvisoPrivacidad> screen = Robolectric.buildActivity(AvisoPrivacidad.class,
                new Intent().putExtra("PAGINA", "aviso")).setup();
        Dialog wait = ShadowDialog.getLatestDialog();
        screen.pause().stop().destroy();
        assertFalse(wait.isShowing());
    }
}
