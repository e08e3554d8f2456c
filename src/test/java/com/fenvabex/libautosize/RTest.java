/*
 * The test checks that libautosize's generated R ids resolve to the resources shipped with it
 * under Robolectric: the app name, a base DPI of 360 as both a string and a dimension, and every
 * qb_px_ dimension.
 */
package com.fenvabex.libautosize;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTest {

    @Test
    public void idsResolveToShippedResources() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals("libautosize", resources.getString(R.string.app_name));
        assertEquals("360", resources.getString(R.string.base_dpi));
        assertEquals(360f, resources.getDimension(R.dimen.base_dpi), 0f);
        int count = 0;
        // Reflection over R.dimen finds every field whose name starts with qb_px_, so new fields
        // of this kind are checked without editing the test.
        for (Field field : R.dimen.class.getFields()) {
            if (field.getName().startsWith("qb_px_")) {
                // substring(6) drops the six-character prefix qb_px_, and the dimension must equal
                // half the number that remains; for example, qb_px_15 must resolve to 7.5. A
                // suffix that is not a plain integer makes parseInt throw and fails the test.
                float px = Integer.parseInt(field.getName().substring(6)) / 2f;
                assertEquals(field.getName(), px, resources.getDimension(field.getInt(null)), 0f);
                count++;
            }
        }
        // Exactly 721 such fields must exist, so adding or removing one breaks this assertion.
        assertEquals(721, count);
    }
}
