/*
 * The tests check that VIVOPay.init reads the iapAppId meta-data and passes it to VivoUnionSDK as
 * text, and that the SDK gets no app id when the entry is missing. VivoUnionSDK keeps its state in
 * static fields, so it is reset before each test.
 */
package com.fenvabex.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.vivo.unionsdk.open.VivoUnionSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        VivoUnionSDK.reset();
    }

    @Test
    public void initPassesTheManifestAppIdAsText() {
        VIVOPay.getInstance().init(app);
        assertEquals("105512345", VivoUnionSDK.getAppId());
    }

    @Test
    public void initWithoutAppIdLeavesTheSdkUninitialized() {
        // The entry is removed from the package info that Robolectric serves, so MetaDataUtils
        // then finds no iapAppId when init runs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("iapAppId");
        VIVOPay.getInstance().init(app);
        assertNull(VivoUnionSDK.getAppId());
    }
}
