/*
 * Tests the video export menu items against a local HTTP server that serves the audio file on port
 * 8765. Each test starts the app and arranges where the audio is: already in the external audio
 * folder, to be downloaded, or absent. It then chooses an item and checks the bytes copied to the
 * cache output file and the dialog shown. Downloads run off the main thread, so those tests poll
 * with Tests.await instead of idling once.
 */
package app.quateza;

import static app.quateza.Tests.idle;
import static app.quateza.Tests.menu;
import static app.quateza.Tests.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ExportVideoTest {
   /**
    * Three thousand bytes, filled once per class load.
    */
   static final byte[] AUDIO = new byte[3000];
   private HttpServer server;

   static {
      // The fixed seed 7 gives the same bytes on every run, so the byte-for-byte comparisons
      // repeat exactly and cannot pass against an empty or zeroed file.
      new Random(7).nextBytes(AUDIO);
   }

   /** The audio server of the config, on this machine. */
   @Before
   public void serveAudioOnAMountedDevice() throws IOException {
      // The app checks external storage before it touches the audio, so every test begins mounted;
      // the storage test unmounts it by itself.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // HttpServer.create throws if port 8765 is already bound, for example by a server that was
      // left running.
      this.server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
      this.server.createContext("/audio/psalm-23-1.m4a", exchange -> {
         // Sending the exact length lets the client read all 3000 bytes and stop.
         exchange.sendResponseHeaders(200, AUDIO.length);
         exchange.getResponseBody().write(AUDIO);
         exchange.close();
      });
      this.server.start();
   }

   @After
   public void stopServer() {
      // A delay of 0 frees the port at once for the next test's server.
      this.server.stop(0);
   }

   /**
    * Where the export leaves the audio for the video; the download tests treat its existence as
    * the sign that the job has finished.
    */
   static File output(MainActivity activity) {
      return new File(activity.getCacheDir(), "temp/output.m4a");
   }

   /**
    * Where downloaded audio is kept; a file placed here beforehand counts as already on hand, so
    * no download happens.
    */
   static File local(MainActivity activity) {
      return new File(activity.getExternalFilesDir("audio"), "psalm-23-1.m4a");
   }

   static AlertDialog dialog() {
      return ShadowAlertDialog.getLatestAlertDialog();
   }

   @Test
   public void audioOnHandIsWrittenAsTheVideosAudio() throws IOException {
      MainActivity activity = start(null);
      Files.write(local(activity).toPath(), AUDIO);
      menu(activity, 203);
      assertArrayEquals(AUDIO, Files.readAllBytes(output(activity).toPath()));
      assertEquals("Save video", shadowOf(dialog()).getTitle());
      // The latest dialog, titled after the item chosen, must already be closed once the output is
      // written.
      assertFalse(dialog().isShowing());
   }

   @Test
   public void audioToFetchIsDownloadedThenWritten() throws IOException {
      MainActivity activity = start(null);
      menu(activity, 201);
      // Item 201 fetches the audio from the server on another thread, so the test polls until the
      // output appears.
      Tests.await(() -> output(activity).exists());
      assertArrayEquals(AUDIO, Files.readAllBytes(local(activity).toPath()));
      assertArrayEquals(AUDIO, Files.readAllBytes(output(activity).toPath()));
      assertEquals("Share video", shadowOf(dialog()).getTitle());
      assertFalse(dialog().isShowing());
   }

   @Test
   public void withoutStorageItSaysSoAndOfflineItAsksFirst() {
      MainActivity activity = start(null);
      // With storage removed, the item stops at a toast and never asks about the network.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      menu(activity, 203);
      assertEquals("Storage is not available for the audio download.", ShadowToast.getTextOfLatestToast());
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // A null active network counts as offline, so the next choice of 203 asks before
      // downloading.
      shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
      menu(activity, 203);
      assertEquals("Download audio", shadowOf(dialog()).getTitle());
      // Declining leaves the audio folder empty. The same item is chosen again, and this time
      // accepting runs the download through to the output file.
      dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      idle();
      assertFalse(local(activity).exists());
      menu(activity, 203);
      dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      Tests.await(() -> output(activity).exists());
   }

   @Test
   public void itemWithoutAudioShowsTheError() {
      // The test starts on a quote whose config entry gives no audio, so the error dialog shows
      // instead of a download.
      MainActivity activity = start("demo/psalm-23/3");
      menu(activity, 203);
      assertEquals("This quote has no audio.", shadowOf(dialog()).getMessage().toString());
   }
}
