/*
 * Base for editor fragments, acting as the EditorHost for editor code. Most getters are thin
 * wrappers over AppContext, Config and the hosting BaseActivity. They require the fragment to be
 * attached because they call requireContext or requireActivity. The quote being edited comes from
 * the "reference" argument through getSession. Audio export works in two steps. exportWithCallback
 * sorts the item's audio into error, ready, retry or download. performSave builds the download
 * source and target path and hands them to the subclass's executeLoadTask.
 */
package app.quateza;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;

import b2.ExportCallbackType;
import f2.EditorHost;
import h3.ExportRequest;
import l2.ProjectSettings;
import l2.ReferenceData;
import l2.TextRecord;
import l3.EditorSession;
import l3.EntryItem;
import l3.EntryReference;
import l3.Project;
import l3.ProjectEntry;
import q1.FeatureFlags;
import s1.ExportListener;
import t1.DialogBuilder;
import y1.AudioSaver;
import y1.FileUtils;
import z2.RenderRequest;
import z2.StringUtils;

/**
 * What an editor screen stands on: the app's config, data and settings, the text renderer,
 * dialogs, files, and finding or downloading the audio of the quote it shows (the "reference"
 * argument, "project/entry/item").
 */
public abstract class BaseEditorFragment extends Fragment implements EditorHost {
   /**
    * Both live as long as the fragment, so fonts loaded through fontLoader are cached per fragment
    * instance.
    */
   private final TextRenderer renderer = new TextRenderer();
   private final FontLoader fontLoader = new FontLoader();
   private AudioSaver audioSaver;
   /**
    * At most one progress dialog is tracked; showProgress replaces it and hideProgress clears it.
    */
   private AlertDialog progressDialog;

   public AppContext getAppContext() {
      // The manifest must use AppContext as the application class, or this cast throws.
      return (AppContext)this.requireContext().getApplicationContext();
   }

   public Config getConfig() {
      return this.getAppContext().getConfig();
   }

   public BaseActivity getChrome() {
      return this.getBaseActivity();
   }

   public TextRenderer getRenderer() {
      return this.renderer;
   }

   public FileResolver getFileResolver() {
      // A new resolver is built on every call. It holds only the context, so callers may keep it
      // or discard it.
      return new FileResolver(this.requireContext());
   }

   public FeatureFlags getFeatureFlags() {
      return new FeatureFlags(this.requireActivity(), this.getConfig().getFeatures());
   }

   public AssetManager getStorage() {
      return this.requireContext().getAssets();
   }

   public ProjectSettings getProjectSettings() {
      return this.getConfig().getProjectSettings();
   }

   public FontLoader getFontLoader() {
      return this.fontLoader;
   }

   public ContentResolver getSaveContext() {
      return this.requireContext().getContentResolver();
   }

   public SettingsHolder getSettingsHolder() {
      return this.getAppContext().getSettings();
   }

   public AudioSaver getAudioSaver() {
      if (this.audioSaver == null) {
         // Created on first use and then reused for the fragment's life.
         this.audioSaver = new AudioSaver(this);
      }

      return this.audioSaver;
   }

   public BaseActivity getBaseActivity() {
      return (BaseActivity)this.requireActivity();
   }

   public EditorSession getSession() {
      // Builds a new session on each call from the "reference" argument. requireArguments throws
      // if the fragment was created without arguments.
      return new EditorSession(new EntryReference(this.requireArguments().getString("reference")));
   }

   /**
    * The app that shared images go to; null lets the user choose.
    */
   public String getShareTarget() {
      return this.getConfig().getString("app", "share-package");
   }

   public String getTempFolder() {
      return new File(this.requireContext().getCacheDir(), "temp").getPath();
   }

   public String getTempPath(EntryReference reference, String ext) {
      // For example, reference "p1/e2/i3" with ext "mp3" gives the name "p1-e2-i3.mp3", which
      // FileUtils.buildName places in the cache's temp folder.
      return FileUtils.buildName(this.getTempFolder(), this.getBaseName(reference) + "." + ext);
   }

   public String getBaseName(EntryReference reference) {
      // A null reference value falls back to the app name. Slashes become dashes so the name has
      // no path separators.
      return reference.getValue() != null ? reference.getValue().replace('/', '-') : this.getString(R.string.app_name);
   }

   /**
    * The string resource of that name.
    */
   public String getString(String key) {
      // getIdentifier returns 0 for an unknown name, and getString(0) then throws
      // Resources.NotFoundException, so the key must exist among the string resources.
      return this.getString(this.getResources().getIdentifier(key, "string", this.requireContext().getPackageName()));
   }

   public void trackEvent(String event, EntryReference reference) {
      Log.i("QuateZa", "shared " + event + " of " + reference.getValue());
   }

   public String getTaskTitle(String taskId) {
      // For example, task id "Audio_Download" reads the string "Audio_Download_Title".
      return this.getString(taskId + "_Title");
   }

   public String getTaskMessage(String taskId) {
      return this.getString(taskId + "_Message");
   }

   public int dp(int value) {
      // Rounds to the nearest pixel. For example, 16 at density 2.75 gives 44.
      return Math.round(value * this.getResources().getDisplayMetrics().density);
   }

   public int getScreenWidth() {
      return this.getResources().getDisplayMetrics().widthPixels;
   }

   public int getScreenHeight() {
      return this.getResources().getDisplayMetrics().heightPixels;
   }

   public boolean isReady() {
      return this.isAdded();
   }

   @SuppressWarnings("deprecation")
   public boolean isConnected() {
      // The active network can be null, for example with no connection or in airplane mode, and
      // that counts as not connected.
      NetworkInfo network = this.requireContext().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
      return network != null && network.isConnected();
   }

   public void showToast(String message) {
      Toast.makeText(this.requireContext(), message, Toast.LENGTH_LONG).show();
   }

   public void showError(String message) {
      new AlertDialog.Builder(this.requireContext()).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
   }

   /**
    * Shows the one progress dialog, in place of an earlier one; the activity is busy until it
    * closes.
    */
   public void showProgress(DialogBuilder builder) {
      // Closing the earlier dialog first clears the busy flag and drops the old reference before
      // the new dialog is tracked.
      this.hideProgress();
      this.progressDialog = builder.build(this.requireContext());
      this.progressDialog.show();
      this.getBaseActivity().getBusyState().set();
   }

   public void showDialog(DialogBuilder builder) {
      builder.build(this.requireContext()).show();
   }

   public void hideProgress() {
      // Does nothing when no dialog is tracked, so it may be called repeatedly.
      if (this.progressDialog != null) {
         this.progressDialog.dismiss();
         this.progressDialog = null;
         this.getBaseActivity().getBusyState().clear();
      }
   }

   /**
    * The entry's item that the session works on.
    */
   public EntryItem findEntryItem(ProjectEntry entry, EditorSession session) {
      return entry != null ? entry.findItem(session.getReference().getItemId()) : null;
   }

   public ReferenceData resolveReference(Project project) {
      EditorSession session = this.getSession();
      // The project must not be null. An unknown entry or item ends up as a ReferenceData built
      // from null.
      return new ReferenceData(this.findEntryItem(project.findEntry(session.getReference().getEntryId()), session));
   }

   /**
    * Tells the listener how the item's audio stands: missing (error), on the device (ready),
    * failed to download before (retry), or still to download.
    */
   public void exportWithCallback(EntryItem item, ExportListener listener) {
      ExportCallbackType audio = item.getAudio();
      TextRecord record = audio.getRecord();
      // A blank file name means there is no audio at all, and it is reported before the device is
      // checked.
      if (StringUtils.isBlank(audio.getFileName())) {
         record.setErrorMessage(this.getString("Audio_Missing"));
         listener.onError(audio);
         return;
      }

      // A file already on the device takes precedence over an earlier failure message, so a
      // finished download ends up as ready even after a failure.
      String savedPath = this.getSettingsHolder().getStore().getSavedPath(audio, null);
      if (savedPath != null) {
         record.setPath(savedPath);
         record.setReady(true);
         listener.onReady(audio);
      } else if (record.getErrorMessage() != null) {
         listener.onRetry(audio);
      } else {
         listener.onDownloadRequested(audio);
      }
   }

   public void startExport(ExportRequest request, boolean isAudio, ExportCallbackType callback) {
      this.onSaveRequested(request, isAudio, callback);
   }

   /**
    * Downloads the audio from the configured server to its place on the device. The record
    * counts as failed until the download makes it ready.
    */
   public void performSave(ExportRequest request, boolean isAudio, ExportCallbackType callback) {
      // The server value and the file name are joined with no separator, so the configured server
      // string must end with one.
      String source = this.getConfig().getString("app", "audio-server") + callback.getFileName();
      // The failure message is recorded before the download starts. If the download never
      // finishes, the next exportWithCallback call goes to onRetry unless getSavedPath now finds
      // the file.
      callback.getRecord().setErrorMessage(this.getString("Audio_Download_Failed"));
      RenderRequest renderRequest = new RenderRequest(this.requireActivity(), "Audio_Download", source);
      // The target is the audio file location that the settings store assigns to this callback.
      this.executeLoadTask(renderRequest, this.getSettingsHolder().getStore().getAudioFile(callback).getPath(), callback);
   }

   protected abstract void onSaveRequested(ExportRequest request, boolean isAudio, ExportCallbackType callback);

   protected abstract void executeLoadTask(RenderRequest request, String targetPath, ExportCallbackType callback);

   public abstract int getPreviewHeightLimit();

   protected void initViews() {
      this.requireActivity().setTitle(this.getString("Text_On_Image_Title"));
   }

   @Override
   public void onImageSaved(String path, Uri uri) {
      this.showToast(this.getString(R.string.Image_Saved, path));
   }
}
