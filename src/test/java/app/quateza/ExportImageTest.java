/*
 * Tests the image export through the action bar menu. Each test starts the app on its start quote
 * and points the shadow content resolver's first insert at a byte stream. It then chooses a menu
 * item and reads the written bytes, the insert's values, the toast or the started intent. The last
 * test edits the loaded config's feature list by reflection, to show that an item missing from
 * that list has no effect.
 */
package app.quateza;

import static app.quateza.Tests.editor;
import static app.quateza.Tests.field;
import static app.quateza.Tests.menu;
import static app.quateza.Tests.preview;
import static app.quateza.Tests.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExportImageTest {
   /**
    * mediaStore sets the resolver's next id to 0, and the first insert then comes back as this uri
    * with id 1; the share test expects exactly this uri in its intent.
    */
   static final Uri SAVED = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");

   /** The bytes that the media store receives for the first image saved. */
   static ByteArrayOutputStream mediaStore(MainActivity activity) {
      ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
      ByteArrayOutputStream saved = new ByteArrayOutputStream();
      // The id must be set and the stream registered before the menu item runs, because the app
      // opens its output only after the insert.
      resolver.setNextDatabaseIdForInserts(0);
      resolver.registerOutputStream(SAVED, saved);
      return saved;
   }

   @Test
   public void saveWritesThePreviewAsJpegIntoPicturesAndSaysWhere() {
      MainActivity activity = start(null);
      ByteArrayOutputStream saved = mediaStore(activity);
      Bitmap preview = preview(editor(activity));
      menu(activity, 202);
      byte[] jpeg = saved.toByteArray();
      // Every JPEG stream starts with the SOI marker FF D8, so these two bytes show the format
      // without decoding.
      assertEquals((byte)0xFF, jpeg[0]);
      assertEquals((byte)0xD8, jpeg[1]);
      // Decoding the bytes back and comparing sizes shows that the whole preview was written at
      // its own size.
      Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
      assertEquals(preview.getWidth(), image.getWidth());
      assertEquals(preview.getHeight(), image.getHeight());
      // The first insert carries the folder under Pictures and the file name, which the toast then
      // repeats.
      ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
      assertEquals("Pictures/QuateZa", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
      assertEquals("demo-psalm-23-1.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
      assertEquals("Image saved: demo-psalm-23-1.jpg", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void shareSendsTheJpegWithTheQuoteThroughTheChooser() {
      MainActivity activity = start(null);
      ByteArrayOutputStream saved = mediaStore(activity);
      menu(activity, 200);
      // Sharing writes the JPEG through the media store as saving does, then hands that uri on.
      assertTrue(saved.size() > 0);
      // The started activity is the chooser; the send intent sits inside it as EXTRA_INTENT, with
      // the inserted uri as its stream and the quote plus its bracketed reference as its text.
      Intent chooser = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      assertEquals("Share image", chooser.getStringExtra(Intent.EXTRA_TITLE));
      Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertEquals("image/jpeg", send.getType());
      assertEquals(SAVED, send.getParcelableExtra(Intent.EXTRA_STREAM));
      assertEquals("The Lord is my shepherd; I shall not want. (Psalm 23:1)", send.getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void featureTheConfigDoesNotEnableDoesNothing() throws Exception {
      MainActivity activity = start(null);
      // Reflection reaches the private json of the live config and replaces its features with a
      // list holding only 204, so item 200 is no longer enabled.
      Config config = ((AppContext)activity.getApplication()).getConfig();
      java.lang.reflect.Field json = Config.class.getDeclaredField("json");
      json.setAccessible(true);
      ((org.json.JSONObject)json.get(config)).put("features", new JSONArray("[204]"));
      ByteArrayOutputStream saved = mediaStore(activity);
      menu(activity, 200);
      // Nothing is written, no activity is started and no row is inserted: the disabled item does
      // nothing that these checks can see.
      assertEquals(0, saved.size());
      assertNull(shadowOf(activity).getNextStartedActivity());
      assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
   }
}
