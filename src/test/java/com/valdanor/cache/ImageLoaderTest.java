/*
 * Checks that the image loader keeps a loaded image until its URL is cleared from the cache, and
 * that an ad whose icon cannot be fetched hides both logo views. The first test loads a copied
 * media file by its file URL. The second edits the sample ad JSON and starts the screen against
 * the test server.
 */
package com.valdanor.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.valdanor.AdScreenTestBase;
import com.valdanor.amiibo.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class ImageLoaderTest extends AdScreenTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keepsALoadedImageUntilCleared() throws Exception {
        File icon = folder.newFile("icon.png");
        Files.copy(Paths.get("stubs/media/icon.png"), icon.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String url = icon.toURI().toString();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        // The test expects the first load to return the file's byte count, a load served from the
        // cache to return 0, and a failed read to return -1.
        assertEquals(icon.length(), loadImage(url, view));
        assertNotNull(view.getDrawable());
        // The URL is not read again while the image is kept.
        assertTrue(icon.delete());
        assertEquals(0, loadImage(url, new ImageView(RuntimeEnvironment.getApplication())));
        // With the file already deleted, dropping this entry makes the next load fail, which gives
        // -1.
        ImageLoader.getInstance().clearCache(url);
        assertEquals(-1, loadImage(url, view));
    }

    @Test
    public void aMissingIconHidesBothLogos() throws Exception {
        JSONObject root = sampleAd();
        // No such file is served, so the icon request fails.
        root.getJSONObject("ad").put("iconUrl", serverUrl() + "/missing.png");
        startScreen(root);
        await(() -> view(R.id.iv_logo).getVisibility() == View.GONE
                && view(R.id.iv_end_logo).getVisibility() == View.GONE);
    }
}
