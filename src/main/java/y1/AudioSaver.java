/*
 * Copies a quote's audio file to an export path and looks up where an item's audio is already
 * saved, reporting back through the fragment it was built with. save creates the target folder,
 * streams the bytes with FileUtils.copy, then closes the fragment's progress indicator whether the
 * copy worked or not, and shows the exception's message on failure. prepareOutput reads the saved
 * path from the fragment's settings store.
 */
package y1;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.quateza.BaseEditorFragment;
import l2.ReferenceData;
import l3.EntryItem;
import l3.EntryReference;
import z2.FileUtilsCompat;

/**
 * Writes the audio of a quote to the export's output file, and finds audio already on the
 * device.
 */
public class AudioSaver {
   private final BaseEditorFragment fragment;

   public AudioSaver(BaseEditorFragment fragment) {
      this.fragment = fragment;
   }

   /**
    * Copies the item's audio from sourcePath to outputPath, then closes the progress dialog.
    */
   public void save(EntryReference reference, EntryItem item, String sourcePath, String outputPath, AudioSaveOptions options, boolean share) {
      // The parent folder must exist before FileOutputStream can create the file; an existing file
      // at outputPath is truncated and overwritten.
      FileUtilsCompat.ensureDir(FileUtilsCompat.toFile(outputPath));
      try (InputStream in = new FileInputStream(sourcePath); OutputStream out = new FileOutputStream(outputPath)) {
         FileUtils.copy(in, out);
         this.fragment.hideProgress();
      } catch (IOException e) {
         this.fragment.hideProgress();
         this.fragment.showError(e.getMessage());
      }
   }

   /**
    * The path of the referenced item's audio when it is on the device, else blank.
    */
   public String prepareOutput(String entryId, ReferenceData reference, String projectName) {
      EntryItem item = reference.getItem();
      return item != null ? this.fragment.getSettingsHolder().getStore().getSavedPath(item.getAudio(), "") : "";
   }

   /**
    * How the audio is saved; the plain copy takes no options yet.
    */
   public abstract static class AudioSaveOptions {
   }
}
