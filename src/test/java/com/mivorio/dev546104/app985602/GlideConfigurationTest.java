/*
 * Checks that the Glide singleton built for the test application prefers ARGB_8888 decoding.
 */
package com.mivorio.dev546104.app985602;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideIsBuiltWithTheConfiguredDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // The format is read through the declared getDecodeFormat method with access checks
        // switched off, so the check does not depend on that method being public.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
