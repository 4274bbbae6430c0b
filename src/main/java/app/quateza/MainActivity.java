/*
 * Starts the app. On first creation it resolves a quote reference, reads that item's latest text,
 * and shows a QuateZaFragment in the content container. Menu choices, picked image paths and text
 * edits are passed on to that fragment, which must be the current one whenever they arrive.
 */
package app.quateza;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import l3.EntryItem;
import l3.EntryReference;
import l3.Project;
import l3.ProjectEntry;

/**
 * The start: opens the editor on the quote that the "reference" extra names, or on the config's
 * start quote, and carries the menu into it.
 */
public class MainActivity extends BaseActivity implements QuateZaFragment.OnTextSelectedListener {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Only on first creation. When the activity is recreated, the fragment manager restores the
      // existing fragment instead.
      if (savedInstanceState == null) {
         AppContext app = (AppContext)this.getApplication();
         String value = this.getIntent().getStringExtra("reference");
         // The intent extra takes precedence over the configured start reference.
         EntryReference reference = new EntryReference(value != null ? value : app.getConfig().getString("app", "start"));
         // Every step assumes that the project, entry and item exist.
         EntryItem item = app.openProject(reference.getProjectId()).findEntry(reference.getEntryId()).findItem(reference.getItemId()).getLatest();
         QuateZaFragment fragment = QuateZaFragment.newInstance(reference, item.getText(), item.getReferenceText());
         // commitNow puts the fragment in place immediately, so getEditor can find it as soon as
         // onCreate returns.
         this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The ids 200 to 203 are passed unchanged to the editor's handleMenuAction.
      menu.add(0, 200, 0, R.string.Share_Image);
      menu.add(0, 201, 0, R.string.Share_Video);
      menu.add(0, 202, 0, R.string.Save_Image);
      menu.add(0, 203, 0, R.string.Text_On_Image_Save_Video);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Every item counts as handled, whatever the editor does with it.
      this.getEditor().handleMenuAction(item.getItemId());
      return true;
   }

   @Override
   public void onImageFileSelected(String path) {
      this.getEditor().setBackgroundImage(path);
   }

   /**
    * The legacy image pick (request 2000) answers here.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Ignores other request codes, cancelled picks and results that carry no data.
      if (requestCode == 2000 && resultCode == RESULT_OK && data != null && data.getData() != null) {
         // The path is null if the content could not be copied, and it is passed on anyway.
         this.onImageFileSelected(this.getEditor().getFileResolver().getFileName(data.getData()));
      }
   }

   @Override
   public void onEditText(Project project, ProjectEntry entry, String text, String refText) {
      EditText input = new EditText(this);
      input.setText(text);
      // OK sends the edited text with the reference text left unchanged. Cancel does nothing.
      new AlertDialog.Builder(this).setTitle(project.getName()).setView(input)
         .setPositiveButton(android.R.string.ok, (dialog, which) -> this.getEditor().setText(input.getText().toString(), refText))
         .setNegativeButton(android.R.string.cancel, null)
         .show();
   }

   private QuateZaFragment getEditor() {
      // The content fragment must be a QuateZaFragment, or this cast throws.
      return (QuateZaFragment)this.getCurrentFragment();
   }
}
