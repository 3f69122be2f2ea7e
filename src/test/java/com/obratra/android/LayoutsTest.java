/*
 * Inflates every XML file in the app's layout resource folder with a real activity's inflater and
 * fails with the layout's name when one of them throws.
 */
package com.obratra.android;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** Every layout of the app inflates under the app's theme, fragments included. */
    @Test
    public void everyLayoutInflates() throws Exception {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        LayoutInflater inflater = activity.getLayoutInflater();
        // The path is relative to the working directory, so the test has to run from the module
        // folder; listFiles returns null when the folder is missing, and the next assertion turns
        // that into a failure.
        File[] files = new File("src/main/res/layout").listFiles();
        assertNotNull(files);
        for (File file : files) {
            String name = file.getName().replace(".xml", "");
            // Reflection maps each file name to its generated R.layout constant. A file with no
            // matching field throws NoSuchFieldException out of the test rather than failing the
            // assertion below.
            int id = R.layout.class.getField(name).getInt(null);
            try {
                // With attachToRoot set to true, inflate returns the FrameLayout parent, so this
                // mostly checks that inflation did not throw.
                assertNotNull(inflater.inflate(id, new FrameLayout(activity), true));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name, e);
            }
        }
    }
}
