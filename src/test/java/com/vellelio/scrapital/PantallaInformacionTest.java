/*
 * Opens the information screen with seller type RESIDENCIAL in its intent extras, checks that only
 * the residential section is visible while the industrial one stays gone, and checks that tapping
 * the back arrow finishes the activity.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The selling info screen, opened from home's info tiles with the seller type. */
@RunWith(RobolectricTestRunner.class)
public class PantallaInformacionTest {

    @Test
    public void showsTheSectionOfItsSellerTypeAndTheArrowCloses() {
        Intent intent = new Intent().putExtra("TIPO_VENDEDOR", "RESIDENCIAL");
        // setup() runs create, start and resume, so the layout is inflated and its visibility
        // rules are applied before the checks below.
        PantallaInformacion screen = Robolectric.buildActivity(PantallaInformacion.class, intent).setup().get();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.lyResidencial).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lyIndustrial).getVisibility());

        screen.findViewById(R.id.imgFlecha).performClick();
        assertTrue(screen.isFinishing());
    }
}
