package com.example.chunjiafu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.res.TypedArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Throwaway build smoke test.
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void buildsAndRuns() {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(app);
        assertNotNull(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(androidx.cardview.R.attr.cardBackgroundColor, R.attr.cardBackgroundColor);
        assertEquals(androidx.cardview.R.attr.contentPaddingTop, R.attr.contentPaddingTop);
        assertEquals(androidx.cardview.R.color.cardview_light_background, R.color.cardview_light_background);
        assertEquals(androidx.cardview.R.dimen.cardview_default_radius, R.dimen.cardview_default_radius);
        assertEquals(androidx.cardview.R.style.CardView_Light, R.style.CardView_Light);
        assertEquals(com.google.android.material.R.attr.cardBackgroundColor, R.attr.cardBackgroundColor);
        TypedArray ta = app.obtainStyledAttributes(R.style.CardView_Light, androidx.cardview.R.styleable.CardView);
        assertEquals(app.getColor(R.color.cardview_light_background),
                ta.getColor(androidx.cardview.R.styleable.CardView_cardBackgroundColor, 0));
        ta.recycle();
        assertEquals("Theme.AppCompat.Dialog", app.getResources().getResourceEntryName(R.style.Theme_AppCompat_Dialog)
                .replace('_', '.'));
    }
}
