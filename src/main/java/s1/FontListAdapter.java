/*
 * RecyclerView adapter over font names: each row is a TextView built in code, set in its own font,
 * coloured by whether it is selected, and clickable to select it. Selection is one shared string;
 * changing it redraws all rows and scrolls to the chosen one, and a click then tells the select
 * listener.
 */
package s1;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import app.quateza.AppContext;
import app.quateza.FontLoader;

/**
 * Lists font names, each shown in its own font; the selected one is marked in the accent colour.
 */
public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.FontHolder> {
   private final RecyclerView recyclerView;
   private final Activity activity;
   private final AppContext appContext;
   private final List<String> fonts;
   private final FontLoader fontLoader = new FontLoader();
   private int textColor;
   private int accentColor;
   private String selectedFont;
   private FontSelectListener selectListener;

   public FontListAdapter(RecyclerView recyclerView, Activity activity, AppContext appContext, List<String> fonts) {
      this.recyclerView = recyclerView;
      this.activity = activity;
      this.appContext = appContext;
      // A null list becomes an empty one, so the counts and lookups below never see null.
      this.fonts = fonts != null ? fonts : Collections.emptyList();
   }

   public void setTextColor(int textColor) {
      this.textColor = textColor;
   }

   public void setAccentColor(int accentColor) {
      this.accentColor = accentColor;
   }

   public void setSelectListener(FontSelectListener selectListener) {
      this.selectListener = selectListener;
   }

   /**
    * Marks the font and scrolls it into view.
    */
   public void setSelectedFont(String fontName) {
      this.selectedFont = fontName;
      // Every row is rebound, since both the old and the new selection change colour.
      this.notifyDataSetChanged();
      // indexOf gives -1 for a font not in the list, so no row is marked and nothing scrolls.
      int position = this.fonts.indexOf(fontName);
      if (position >= 0) {
         this.recyclerView.scrollToPosition(position);
      }
   }

   @Override
   public FontHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      TextView view = new TextView(this.activity);
      // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height of the text.
      view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
      // 12 dp in pixels: at density 2.0 this is 24 px.
      int padding = (int)(12 * this.activity.getResources().getDisplayMetrics().density);
      view.setPadding(padding, padding, padding, padding);
      view.setTextSize(18.0F);
      return new FontHolder(view);
   }

   @Override
   public void onBindViewHolder(FontHolder holder, int position) {
      String fontName = this.fonts.get(position);
      holder.name.setText(fontName);
      // The font is loaded on every bind, including the rebinds after each selection.
      holder.name.setTypeface(this.fontLoader.loadFont(this.activity, this.appContext, fontName).getTypeface());
      holder.name.setTextColor(fontName.equals(this.selectedFont) ? this.accentColor : this.textColor);
      // Set on each bind, so a recycled row acts on the font it now shows, not the one it first
      // showed.
      holder.name.setOnClickListener(view -> {
         this.setSelectedFont(fontName);
         if (this.selectListener != null) {
            this.selectListener.onFontSelected(view, fontName);
         }
      });
   }

   @Override
   public int getItemCount() {
      return this.fonts.size();
   }

   static class FontHolder extends RecyclerView.ViewHolder {
      final TextView name;

      FontHolder(TextView name) {
         super(name);
         this.name = name;
      }
   }

   public interface FontSelectListener {
      void onFontSelected(View view, String fontName);
   }
}
