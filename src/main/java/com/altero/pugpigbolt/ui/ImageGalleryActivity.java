package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityImageGalleryBinding;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.adapter.ImageGalleryAdapter;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager of a page's images, each zoomable and with its caption and copyright.
 * <p>
 * The images come as CSV text, one row per image: {@code url,caption,copyright}, the last two
 * optional; a field holding a comma, quote or line break is quoted with double quotes, and a quote
 * inside it is doubled. Rows are separated by line breaks; the first row is shown first.
 */
public class ImageGalleryActivity extends AppCompatActivity {
    public static final String CAROUSEL_CSV = "CAROUSEL_CSV";
    public static final String STORY_JSON = "STORY_JSON";

    /**
     * Script run in an article: a tap on one of its images (other than a linked one) opens the
     * gallery on that image, followed by the page's other images in page order, wrapping round.
     * The caption is the image's figure caption, else its alt text; the copyright its
     * data-copyright attribute.
     */
    private static final String IMAGE_VIEWING_SCRIPT =
            "(function() {" +
            "  if (!window.pugpigBridgeService || window.boltImageViewing) return;" +
            "  window.boltImageViewing = true;" +
            "  var images = Array.prototype.slice.call(document.images);" +
            "  function field(s) { return '\"' + (s || '').replace(/\"/g, '\"\"') + '\"'; }" +
            "  function row(img) {" +
            "    var figure = img.closest('figure');" +
            "    var caption = figure && figure.querySelector('figcaption');" +
            "    return [field(img.currentSrc || img.src), field(caption ? caption.textContent.trim() : img.alt), field(img.getAttribute('data-copyright'))].join(',');" +
            "  }" +
            "  images.forEach(function(img, i) {" +
            "    if (img.closest('a')) return;" +
            "    img.addEventListener('click', function() {" +
            "      var ordered = images.slice(i).concat(images.slice(0, i));" +
            "      window.pugpigBridgeService.openImageGallery(ordered.map(row).join('\\n'));" +
            "    });" +
            "  });" +
            "})();";

    private ActivityImageGalleryBinding binding;
    private Story story;

    /**
     * Only the CSV is needed. With no story the gallery still opens and its screen is tracked
     * without one. A story is passed as its toString() text, which onCreate reads back with new
     * Story(String).
     */
    public static void start(Activity from, String carouselCsv, @Nullable Story story) {
        Intent intent = new Intent(from, ImageGalleryActivity.class);
        intent.putExtra(CAROUSEL_CSV, carouselCsv);
        if (story != null) {
            intent.putExtra(STORY_JSON, story.toString());
        }
        from.startActivity(intent);
    }

    /**
     * Makes the images of the page loaded in the web view open the gallery when tapped; pages
     * without the bridge are left alone.
     */
    public static void enableImageViewingForWebView(BoltWebView webView) {
        // The script marks the window once it has run, so evaluating it again on the same page
        // adds no second set of click listeners.
        webView.evaluateJavascript(IMAGE_VIEWING_SCRIPT, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_image_gallery);
        binding.setTheme(App.getTheme());
        ThemeUtils.themeStatusBar(getWindow(), App.getTheme().getContent_image_backgroundColour());

        String storyJson = getIntent().getStringExtra(STORY_JSON);
        story = storyJson != null ? new Story(storyJson) : null;

        List<ImageGalleryAdapter.GalleryImage> images = new ArrayList<>();
        for (List<String> row : parseCsv(getIntent().getStringExtra(CAROUSEL_CSV))) {
            if (!row.get(0).isEmpty()) {
                images.add(new ImageGalleryAdapter.GalleryImage(row.get(0),
                        row.size() > 1 ? row.get(1) : "",
                        row.size() > 2 ? row.get(2) : ""));
            }
        }
        binding.imagepager.setAdapter(new ImageGalleryAdapter(getSupportFragmentManager(), images));

        PugpigAudioPlayer.populateViewWithMiniPlayer(R.id.mini_audio_player, getSupportFragmentManager());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so coming back to the gallery reports the screen again.
        App.getAnalytics().setScreen(this, "/ImageGallery", null, story);
    }

    /**
     * Splits CSV text into rows of fields; a null text gives no rows.
     */
    static List<List<String>> parseCsv(String text) {
        List<List<String>> rows = new ArrayList<>();
        if (text == null) {
            return rows;
        }
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c != '"') {
                    field.append(c);
                } else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else {
                    // A lone quote ends quoting, but the field goes on to the next comma. So
                    // ab"c,d"e gives the single field abc,de.
                    quoted = false;
                }
            } else if (c == '"') {
                // A quote opens quoting anywhere outside it, even in the middle of a field.
                quoted = true;
            } else if (c == ',') {
                row.add(field.toString());
                field.setLength(0);
            } else if (c == '\n') {
                row.add(field.toString());
                field.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
            } else if (c != '\r') {
                field.append(c);
            }
        }
        // The last field and row are always added. Empty text gives one row holding one empty
        // field, and an unclosed quote keeps everything up to the end.
        row.add(field.toString());
        rows.add(row);
        return rows;
    }
}
