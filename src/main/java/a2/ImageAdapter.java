/*
 * Builds the cells for a background picker grid that RecyclerView shows. The cell at position 0 is
 * a text cell for picking a photo, and every other cell is an ImageView of one bundled asset
 * image. Cells take their size from the parent's width when they are created. When a cell is
 * bound, its image is loaded from assets and a click handler is attached. That handler forwards
 * the cell's current position to the listener that is set at that moment.
 */
package a2;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.quateza.AppContext;
import app.quateza.R;
import l2.ImageEntry;
import l2.ImageList;
import y1.ImageUtils;

/**
 * Square cells of a four-column grid: first a cell that picks a photo, then each bundled
 * background; position p above 0 is the background p-1.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.CellHolder> {
   private final Activity activity;
   private final AppContext appContext;
   private final ImageList images;
   /**
    * Read only in onCreateViewHolder, so it must be set before the pick cell is first created.
    * Changing it later does not recolour a cell that already exists.
    */
   private int accentColor;
   private ImageClickListener clickListener;

   public ImageAdapter(Activity activity, AppContext appContext, ImageList images) {
      this.activity = activity;
      this.appContext = appContext;
      this.images = images;
   }

   public void setAccentColor(int accentColor) {
      this.accentColor = accentColor;
   }

   public void setClickListener(ImageClickListener clickListener) {
      this.clickListener = clickListener;
   }

   /**
    * Callers must pass a position above 0. Position 0 is the pick cell and would map to index -1.
    */
   public ImageEntry getItem(int position) {
      return this.images.get(position - 1);
   }

   @Override
   public int getItemViewType(int position) {
      // Type 0 is the pick cell and type 1 is an image cell. onCreateViewHolder uses this to
      // choose which view to build.
      return position == 0 ? 0 : 1;
   }

   @Override
   public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View cell;
      if (viewType == 0) {
         TextView pick = new TextView(this.activity);
         pick.setText(R.string.Pick_Image);
         pick.setGravity(Gravity.CENTER);
         pick.setTextColor(Color.WHITE);
         pick.setBackgroundColor(this.accentColor);
         cell = pick;
      } else {
         ImageView image = new ImageView(this.activity);
         image.setScaleType(ImageView.ScaleType.CENTER_CROP);
         cell = image;
      }

      // The cell height is a quarter of the parent's width. For example, a parent 1080 px wide
      // gives 270 px cells. If the parent is not measured yet, the width is 0 and the height falls
      // back to wrap content (-2), while the width always matches the parent (-1).
      int size = parent.getMeasuredWidth() / 4;
      RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, size > 0 ? size : -2);
      params.setMargins(1, 1, 1, 1);
      cell.setLayoutParams(params);
      return new CellHolder(cell);
   }

   @Override
   public void onBindViewHolder(CellHolder holder, int position) {
      // The pick cell has no image to load. Its text is set once, when it is created.
      if (position > 0) {
         ((ImageView)holder.itemView).setImageBitmap(ImageUtils.loadBitmap(this.appContext.getAssets(), this.getItem(position).getPath()));
      }

      // The listener is looked up at click time, so setClickListener may come after binding.
      // getAdapterPosition gives the cell's position at the time of the click rather than the
      // position it was bound at.
      holder.itemView.setOnClickListener(view -> {
         if (this.clickListener != null) {
            this.clickListener.onItemClick(view, holder.getAdapterPosition());
         }
      });
   }

   @Override
   public int getItemCount() {
      // The extra one is the pick cell in front of the images.
      return this.images.size() + 1;
   }

   static class CellHolder extends RecyclerView.ViewHolder {
      CellHolder(View cell) {
         super(cell);
      }
   }

   public interface ImageClickListener {
      void onItemClick(View view, int position);
   }
}
