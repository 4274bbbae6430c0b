/*
 * Base for a copy task: execute shows a progress dialog on the calling thread, copies a file or
 * URL to a target on a new thread, then returns to the main thread to close the dialog, report any
 * error and call performWork. Subclasses supply the sizes, texts and final work.
 */
package t1;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import z2.FileUtilsCompat;
import z2.RenderRequest;

/**
 * Tasks that run off the main thread behind a progress dialog.
 */
public final class TaskRunner {
   private TaskRunner() {
   }

   public abstract static class AsyncRenderTaskBase {
      private final RenderRequest request;

      protected AsyncRenderTaskBase(RenderRequest request) {
         this.request = request;
      }

      protected abstract long getTotalSize();

      protected abstract long getChunkSize();

      protected abstract String getTitle();

      protected abstract String getMessage();

      protected abstract boolean isCancellable();

      /**
       * Runs on the main thread once the copy has ended.
       */
      protected abstract void performWork();

      public String getTaskId() {
         return this.request.getTaskId();
      }

      /**
       * Copies paths[0] (a file, or an http address) to the file paths[1] in chunks on a worker
       * thread, showing the share of getTotalSize copied so far. A failed copy leaves no file.
       */
      public void execute(String... paths) {
         Activity activity = this.request.getActivity();
         ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
         bar.setMax(100);
         AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(this.getTitle()).setMessage(this.getMessage())
            .setView(bar).setCancelable(this.isCancellable()).show();
         new Thread(() -> {
            String error = null;
            try {
               // paths must hold at least a source and a target.
               this.copy(paths[0], new File(paths[1]), bar);
            } catch (IOException e) {
               // Only IOException is caught; its toString, class name plus message, becomes the
               // toast text.
               error = e.toString();
            }

            // Copied into an effectively final local so the UI lambda can capture it.
            String failure = error;
            activity.runOnUiThread(() -> {
               dialog.dismiss();
               if (failure != null) {
                  Toast.makeText(activity, failure, Toast.LENGTH_LONG).show();
               }

               // Runs after a failure too, so performWork cannot assume the target exists.
               this.performWork();
            });
         }).start();
      }

      private void copy(String source, File target, ProgressBar bar) throws IOException {
         FileUtilsCompat.ensureDir(target);
         // Writing to a .part sibling and renaming only at the end means the target never holds a
         // half-written copy.
         File part = new File(target.getPath() + ".part");
         byte[] chunk = new byte[(int)this.getChunkSize()];
         long copied = 0;
         // Any source starting with http, https included, is opened as a URL; everything else as a
         // local path.
         try (InputStream in = source.startsWith("http") ? new URL(source).openStream() : new FileInputStream(source);
              OutputStream out = new FileOutputStream(part)) {
            // read returns -1 at the end; the loop also stops on a 0-byte read.
            for (int count; (count = in.read(chunk)) > 0; ) {
               out.write(chunk, 0, count);
               copied += count;
               // Example: total 2,000,000 with 500,000 copied gives 25; min keeps an understated
               // total from passing 100.
               bar.setProgress((int)Math.min(100, copied * 100 / this.getTotalSize()));
            }
         } catch (IOException e) {
            // try-with-resources has already closed both streams before this catch runs, so the
            // partial file can be deleted.
            part.delete();
            throw e;
         }

         if (!part.renameTo(target)) {
            throw new IOException("Cannot write " + target);
         }
      }
   }
}
