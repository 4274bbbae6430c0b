/*
 * Lets the user compose an overlay text, and an optional reference text, over a background photo,
 * then export the result as a JPEG or, together with the entry's audio, as a video. Every control
 * in the tabbed panel and every gesture on the preview edits the shared TextStyleModel and then
 * calls renderPreview. renderPreview loads the background, blurs it through Glide when needed, and
 * hands it to drawComposite, which draws the mask, watermark and text into baseBitmap. isRendering
 * drops overlapping renders, blurRequests discards stale blur results, and snapshotStyle lets blur
 * and mask work be skipped when their inputs are unchanged. Image export writes baseBitmap
 * directly; video export goes through ExportCallback, an optional audio download and the audio
 * saver.
 */
package app.quateza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import jp.wasabeef.glide.transformations.BlurTransformation;

import a2.ImageAdapter;
import a2.TabContent;
import a2.TabPagerAdapter;
import b2.ExportCallbackType;
import f2.EditorHost;
import h3.ExportRequest;
import i3.ListResult;
import i3.TextPosition;
import l2.AnchorMode;
import l2.DialogButton;
import l2.ImageEntry;
import l2.ImageList;
import l2.MediaSource;
import l2.ProgressStyle;
import l2.ProjectSettings;
import l2.ReferenceData;
import l2.TextAlignment;
import l2.TextEffect;
import l2.TextRecord;
import l2.TextSizeUnit;
import l2.TextStyleModel;
import l3.EditorSession;
import l3.EntryItem;
import l3.EntryReference;
import l3.Project;
import l3.ProjectEntry;
import q1.FeatureFlags;
import q1.PermissionUtils;
import q1.TabTitleIds;
import r1.AudioItem;
import r1.SettingsStore;
import s1.FontListAdapter;
import s1.ProgressSlider;
import s1.ShareSender;
import t1.DialogBuilder;
import t1.DialogHandle;
import t1.DialogListener;
import t1.DialogListenerDefaults;
import t1.TaskRunner;
import y1.AudioSaver;
import y1.FileUtils;
import y1.ImageUtils;
import y1.LoadedFont;
import z1.IconIds;
import z1.LayoutIds;
import z1.ViewIds;
import z2.FileUtilsCompat;
import z2.RectInfo;
import z2.RenderRequest;
import z2.StringUtils;

import org.sil.app.android.common.components.CustomViewPager;

/**
 * The host activity must implement OnTextSelectedListener, which onAttach checks. All editable
 * state lives in textStyle, and the bitmaps below are caches derived from it and from the
 * background path.
 */
public class QuateZaFragment extends BaseEditorFragment {
   private GestureDetectorCompat gestureDetector;
   private ScaleGestureDetector scaleDetector;
   /**
    * Composite canvas shown in imageView and written on image export. It is allocated from the
    * first layer drawn after a release and then reused, so every later composite draws into the
    * same pixels.
    */
   private Bitmap baseBitmap;
   /**
    * Unblurred background. Null means the next renderPreview must reload it from the style's
    * background path, and it is set to null by releaseBitmaps.
    */
   private Bitmap photoBitmap;
   /**
    * Result of the latest accepted Glide blur. It is drawn instead of photoBitmap while the
    * style's blur is above zero and the blur strength has not changed since the last composite.
    */
   private Bitmap blurredBitmap;
   /**
    * Output of ImageUtils.applyMask. It is rebuilt only when the blur or the shadow or glow
    * offsets change, and it is the only bitmap here that is recycled on release.
    */
   private Bitmap maskBitmap;
   /**
    * Loaded once from the first watermark asset and kept across background changes.
    */
   private Bitmap watermarkBitmap;
   /**
    * The four colour-control bitmaps: a 361x1 hue gradient, the hue strip with its cursor, a
    * 101x101 saturation and brightness tile, and the view-sized colour map that the tile is
    * stretched into.
    */
   private Bitmap hueStripBitmap;
   private Bitmap hueSliderBitmap;
   private Bitmap colorPickerBitmap;
   private Bitmap colorMapBitmap;
   private ImageView colorMapView;
   private ImageView hueView;
   private ImageButton alignLeftButton;
   private ImageButton alignCenterButton;
   private ImageButton alignRightButton;
   private ImageButton boldButton;
   private ImageButton italicButton;
   private ImageButton shadowButton;
   private ImageButton noEffectButton;
   private ImageButton glowButton;
   private ImageButton referenceBoldButton;
   private ImageButton referenceItalicButton;
   private ProgressSlider sizeSlider;
   private ProgressSlider rotationSlider;
   private ProgressSlider strokeSlider;
   private ProgressSlider opacitySlider;
   private ProgressSlider widthSlider;
   private ProgressSlider effectStrengthSlider;
   private ProgressSlider shadowOffsetXSlider;
   private ProgressSlider shadowOffsetYSlider;
   private ProgressSlider glowOffsetSlider;
   private ProgressSlider blurSlider;
   private ProgressSlider referenceSizeSlider;
   private FontListAdapter fontAdapter;
   private LoadedFont typeface;
   /**
    * Height in pixels returned by the renderer's last drawText. onScroll uses it to keep the
    * bottom of the text box above the lower margin.
    */
   private int renderedHeight;
   private ImageAdapter backgroundAdapter;
   private View rootView;
   private ImageView imageView;
   private String overlayText;
   /**
    * Share mode of the last exportVideo call (2 shares, 1 saves). onSaveRequested reads it later
    * to continue the same export.
    */
   private int pendingShareType;
   private String referenceText;
   private DownloadTask downloadTask;
   private Project project;
   private ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher;
   private ProjectEntry entry;
   private EntryReference textRef;
   private TextStyleModel textStyle;
   /**
    * Copy of the style as it was last composited. Null forces the blur and the mask to be
    * recomputed, and it is cleared whenever the background is reloaded.
    */
   private TextStyleModel snapshotStyle;
   /**
    * While true, drawComposite fits the text to the image and sets maxFontSize. onCreateView sets
    * it again, so every new view re-fits its text.
    */
   private boolean firstRender = true;
   /**
    * Upper end of the size slider. The first-render fit replaces this starting value with the size
    * at which the text fills about 90% of the image height.
    */
   private float maxFontSize = 13.0F;
   /**
    * Hue in whole degrees, 0 to 360, from the hue strip. The colour map is drawn for this hue
    * rather than for the hue of the selected colour.
    */
   private int hue = 0;
   /**
    * Saturation from the last colour-map touch. getHsvSelection falls back on it when the selected
    * colour is black, because black carries no saturation of its own.
    */
   private float saturation = 0.0F;
   /**
    * True between a pinch's begin and end. onScroll ignores drags meanwhile, so a pinch resizes
    * the text without also moving it.
    */
   private boolean isScaling = false;
   /**
    * Guard against overlapping renders. It stays true from renderPreview until drawComposite
    * finishes, which includes the whole time an asynchronous blur is pending.
    */
   private boolean isRendering = false;
   /**
    * Counts the blur requests. A blur result is composited only while its request is the latest,
    * so the result of a blur that a new background replaced is dropped.
    */
   private int blurRequests = 0;
   /**
    * Set in onAttach. It receives picked image file names and edit requests, and it stays null
    * when the fragment is attached to a context that is not an Activity.
    */
   private OnTextSelectedListener listener = null;

   /**
    * These static bridges let ExportCallback and ExportCallbackAfter, which live in the same
    * package, reach private methods of the fragment.
    */
   static void saveAndShareOf(QuateZaFragment fragment, EntryItem item, String path, int share) {
      fragment.saveAndShareVideo(item, path, share);
   }

   static void requestAudioDownloadOf(QuateZaFragment fragment, AudioItem item) {
      fragment.requestAudioDownload(item);
   }

   static void showProgressDialogOf(QuateZaFragment fragment, int share) {
      fragment.showProgressDialog(share);
   }

   /**
    * The launcher is registered only when the system photo picker exists. Otherwise
    * pickMediaLauncher stays null and pickImage takes the legacy intent path instead. It runs from
    * onCreateView, before the fragment starts, as registerForActivityResult requires.
    */
   private void registerPhotoPicker() {
      if (this.isPhotoPickerAvailable()) {
         final QuateZaFragment fragment = this;
         pickMediaLauncher = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            uri -> fragment.onPhotoPicked(uri)
         );
      }
   }

   private boolean isPhotoPickerAvailable() {
      return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(this.getContext());
   }

   /**
    * SDK 21 is Android 5.0. The check gates the stroke slider in buildTextSection.
    */
   private boolean isAndroidFive() {
      return Build.VERSION.SDK_INT >= 21;
   }

   /**
    * A null uri means the picker was closed without a choice. Only a chosen image is resolved to a
    * file name and passed to the host.
    */
   private void onPhotoPicked(Uri uri) {
      if (uri != null) {
         String path = this.getFileResolver().getFileName(uri);
         Log.d("AB-PhotoPicker", "Selected URI: " + uri);
         Log.d("AB-PhotoPicker", "Selected Filename: " + path);
         this.listener.onImageFileSelected(path);
      } else {
         Log.d("AB-PhotoPicker", "No media selected");
      }
   }

   /**
    * Writes the new texts back into the arguments too, so a recreated view reads them again in
    * onCreateView. firstRender is not reset here, so the current size and slider range are kept
    * for the new text.
    */
   public void setText(String text, String refText) {
      this.overlayText = text;
      this.referenceText = refText;
      Bundle args = this.getArguments();
      if (args != null) {
         args.putString("text", this.overlayText);
         args.putString("ref-text", this.referenceText);
      }

      this.renderPreview();
   }

   /**
    * "reference" is stored only when textRef is non-null, and hasReference checks for that
    * key.
    */
   public static QuateZaFragment newInstance(
      EntryReference textRef, String text, String refText
   ) {
      QuateZaFragment fragment = new QuateZaFragment();
      Bundle args = new Bundle();
      args.putString("text", text);
      args.putString("ref-text", refText);
      if (textRef != null) {
         args.putString("reference", textRef.getValue());
      }

      fragment.setArguments(args);
      return fragment;
   }

   /**
    * A host that does not implement OnTextSelectedListener fails here with a ClassCastException
    * naming the activity. A context that is not an Activity leaves listener null.
    */
   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      if (context instanceof Activity) {
         Activity activity = (Activity)context;

         try {
            this.listener = (OnTextSelectedListener)activity;
         } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnSelectedTextListener");
         }
      }
   }

   /**
    * Order matters. The style and font must exist before initViews and setupTabs build the
    * controls. refreshControls then copies the style into those controls, and the layout and the
    * first render come last. The detectors are created after the touch listener is set; this works
    * because touches arrive only once the view is on screen.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View root = inflater.inflate(LayoutIds.text_on_image, container, false);
      this.rootView = root;
      Bundle args = this.getArguments();
      if (args != null) {
         this.overlayText = args.getString("text");
         this.referenceText = args.getString("ref-text");
         String ref = args.getString("reference");
         // When the "reference" key is absent, ref is null and is still wrapped. hasReference is
         // the check for that case.
         this.textRef = new EntryReference(ref);
         // project may be null, and entry then stays null.
         this.project = this.getAppContext().openProject(this.textRef.getProjectId());
         if (this.project != null) {
            this.entry = this.project.findEntry(this.textRef.getEntryId());
         }
      }

      // loadTextStyle creates a fresh model, so any style set on an earlier view of this fragment
      // is replaced by the configured defaults.
      this.loadTextStyle();
      this.snapshotStyle = null;
      this.loadFontFromText();
      this.registerPhotoPicker();
      this.initViews();
      this.imageView = root.findViewById(ViewIds.image);
      this.imageView.setAdjustViewBounds(true);
      // Every touch is passed to both detectors and consumed, so drags, double taps and pinches
      // can all be recognised on the same preview.
      this.imageView.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            QuateZaFragment.this.gestureDetector.onTouchEvent(event);
            QuateZaFragment.this.scaleDetector.onTouchEvent(event);
            return true;
         }
      });
      this.gestureDetector = new GestureDetectorCompat(this.imageView.getContext(), new QuateZaFragment.PreviewGestureListener());
      this.scaleDetector = new ScaleGestureDetector(this.imageView.getContext(), new QuateZaFragment.PreviewScaleListener());
      this.setupTabs();
      this.refreshControls();
      this.firstRender = true;
      this.updateLayoutParams();
      this.renderPreview();
      return root;
   }

   /**
    * Caps the preview height at the screen height minus both bars and 220dp for the controls. For
    * example, a 1080x2280 screen with 200 and 150 bar heights and 220dp equal to 660px gives 1270.
    * Because 1270 is at least 1080, the height becomes WRAP_CONTENT (-2), and the width is
    * MATCH_PARENT (-1).
    */
   private void updateLayoutParams() {
      int width = this.getScreenWidth();
      int height = this.getScreenHeight()
         - this.getChrome().getTopBarHeight()
         - this.getChrome().getBottomBarHeight()
         - this.dp(220);
      if (height >= width) {
         height = -2;
      }

      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, height);
      this.imageView.setLayoutParams(layoutParams);
   }

   /**
    * Needs baseBitmap, so it is only called from drawComposite after that bitmap exists. The
    * canvas size is set first because the renderer measures the text against it.
    */
   private int measureTextHeight() {
      this.getTextStyle().setCanvasWidth(this.baseBitmap.getWidth());
      this.getTextStyle().setCanvasHeight(this.baseBitmap.getHeight());
      return this.getRenderer().measureText(this.getTextStyle(), this.typeface, this.overlayText, this.referenceText);
   }

   /**
    * Bold and italic for the reference text. These toggle the referenceBold and referenceItalic flags,
    * which are separate from the main text's bold and italic toggled in buildTextStyleRow.
    */
   private void buildReferenceStyleRow(LinearLayout container) {
      LinearLayout row = new LinearLayout(this.getActivity());
      row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER);
      this.referenceBoldButton = this.createIconButton(IconIds.ic_bold);
      row.addView(this.referenceBoldButton);
      this.referenceItalicButton = this.createIconButton(IconIds.ic_italic);
      row.addView(this.referenceItalicButton);
      this.referenceBoldButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QuateZaFragment.this.getTextStyle().setReferenceBold(!QuateZaFragment.this.getTextStyle().isReferenceBold());
            QuateZaFragment.this.updateStyleButtons();
            QuateZaFragment.this.renderPreview();
         }
      });
      this.referenceItalicButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QuateZaFragment.this.getTextStyle().setReferenceItalic(!QuateZaFragment.this.getTextStyle().isReferenceItalic());
            QuateZaFragment.this.updateStyleButtons();
            QuateZaFragment.this.renderPreview();
         }
      });
      container.addView(row);
   }

   private void addAlignRow(LinearLayout container) {
      LinearLayout row = new LinearLayout(this.getActivity());
      row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER);
      // Forced left-to-right, so the left, centre and right buttons keep that order under
      // right-to-left locales. Setting the layout direction needs API 17.
      if (Build.VERSION.SDK_INT >= 17) {
         row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
      }

      this.alignLeftButton = this.createIconButton(IconIds.ic_align_left);
      row.addView(this.alignLeftButton);
      this.alignCenterButton = this.createIconButton(IconIds.ic_align_center);
      row.addView(this.alignCenterButton);
      this.alignRightButton = this.createIconButton(IconIds.ic_align_right);
      row.addView(this.alignRightButton);
      // Each alignment button sets the style, re-tints all three buttons and re-renders. The
      // alignment also decides how applyWidth shifts x when the width later changes.
      this.alignLeftButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QuateZaFragment.this.getTextStyle().setAlignment(TextAlignment.LEFT);
            QuateZaFragment.this.updateStyleButtons();
            QuateZaFragment.this.renderPreview();
         }
      });
      this.alignCenterButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QuateZaFragment.this.getTextStyle().setAlignment(TextAlignment.CENTER);
            QuateZaFragment.this.updateStyleButtons();
            QuateZaFragment.this.renderPreview();
         }
      });
      this.alignRightButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QuateZaFragment.this.getTextStyle().setAlignment(TextAlignment.RIGHT);
            QuateZaFragment.this.updateStyleButtons();
            QuateZaFragment.this.renderPreview();
         }
      });
      container.addView(row);
   }

   private void addEffectRow(LinearLayout container) {
      LinearLayout row = new LinearLayout(this.getActivity());
      row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER);
      this.noEffectButton = this.createIconButton(IconIds.ic_effect_none);
      row.addView(this.noEffectButton);
      this.shadowButton = this.createIconButton(IconIds.ic_effect_shadow);
      row.addView(this.shadowButton);
      this.glowButton = this.createIconButton(IconIds.ic_effect_glow);
      row.addView(this.glowButton);
      // The three effect buttons are exclusive: each sets one TextEffect, and updateStyleButtons
      // highlights only the button that matches getEffect.
      this.noEffectButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QuateZaFragment.this.getTextStyle().setEffect(TextEffect.NONE);
            QuateZaFragment.this.updateStyleButtons();
            QuateZaFragment.this.renderPreview();
         }
      });
      this.shadowButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QuateZaFragment.this.getTextStyle().setEffect(TextEffect.SHADOW);
            QuateZaFragment.this.updateStyleButtons();
            QuateZaFragment.this.renderPreview();
         }
      });
      this.glowButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QuateZaFragment.this.getTextStyle().setEffect(TextEffect.GLOW);
            QuateZaFragment.this.updateStyleButtons();
            QuateZaFragment.this.renderPreview();
         }
      });
      container.addView(row);
   }

   /**
    * The left panel holds the saturation and brightness map; the right panel holds the hue strip
    * and the opacity slider. Weights of 0.9 and 1.1 split the row's width between them.
    */
   private TabContent buildColorSection() {
      LinearLayout contentBox = this.createSectionLayout();
      contentBox.setOrientation(LinearLayout.HORIZONTAL);
      TabContent tab = new TabContent(contentBox);
      tab.setTitleRes(IconIds.ic_color);
      LinearLayout leftPanel = new LinearLayout(this.getActivity());
      leftPanel.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 0.9F));
      leftPanel.setPadding(this.dp(18), this.dp(6), this.dp(6), this.dp(12));
      leftPanel.setOrientation(LinearLayout.VERTICAL);
      contentBox.addView(leftPanel);
      // Views have zero size until they are laid out. Redrawing on every layout change draws the
      // map at its real size, and also after any resize.
      leftPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
         @Override
         public void onLayoutChange(
            View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom
         ) {
            QuateZaFragment.this.updateColorMap();
         }
      });
      this.colorMapView = new ImageView(this.getActivity());
      LinearLayout.LayoutParams colorMapParams = new LinearLayout.LayoutParams(-1, -1);
      this.colorMapView.setLayoutParams(colorMapParams);
      this.colorMapView.setScaleType(ImageView.ScaleType.FIT_XY);
      leftPanel.addView(this.colorMapView);
      this.colorMapView.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // Only down and move events pick a colour, so dragging sweeps the selection
            // continuously. Other actions are left unconsumed.
            if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
               return false;
            } else {
               // pickColorAt also stores the touched saturation, which getHsvSelection falls back
               // on for black. The map is redrawn so its cursor follows the touch.
               int color = QuateZaFragment.this.pickColorAt((int)event.getX(), (int)event.getY());
               QuateZaFragment.this.getTextStyle().setColor(color);
               QuateZaFragment.this.updateColorMap();
               QuateZaFragment.this.renderPreview();
               return true;
            }
         }
      });
      LinearLayout rightPanel = new LinearLayout(this.getActivity());
      rightPanel.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.1F));
      rightPanel.setPadding(0, this.dp(8), this.dp(10), 0);
      rightPanel.setOrientation(LinearLayout.VERTICAL);
      contentBox.addView(rightPanel);
      rightPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
         @Override
         public void onLayoutChange(
            View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom
         ) {
            QuateZaFragment.this.updateHueStrip();
         }
      });
      this.hueView = new ImageView(this.getActivity());
      LinearLayout.LayoutParams hueParams = new LinearLayout.LayoutParams(-1, -2);
      this.hueView.setLayoutParams(hueParams);
      this.hueView.setScaleType(ImageView.ScaleType.FIT_XY);
      rightPanel.addView(this.hueView);
      this.hueView.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
               return false;
            } else {
               // The hue field is updated first because applyHue, updateHueStrip and
               // updateColorMap all read it.
               QuateZaFragment.this.hue = QuateZaFragment.this.pickHueAt((int)event.getX());
               QuateZaFragment.this.applyHue(QuateZaFragment.this.hue);
               QuateZaFragment.this.updateHueStrip();
               QuateZaFragment.this.updateColorMap();
               QuateZaFragment.this.renderPreview();
               return true;
            }
         }
      });
      this.opacitySlider = this.addSliderWithPadding(rightPanel, IconIds.ic_opacity, this.dp(4), this.dp(12));
      return tab;
   }

   private TabContent buildAlignSection() {
      LinearLayout layout = this.createSectionLayout();
      TabContent tab = new TabContent(layout);
      tab.setTitleRes(IconIds.ic_align_center);
      this.addAlignRow(layout);
      // Rotation and width sit with the alignment buttons because a width change moves x according
      // to the current alignment.
      this.rotationSlider = this.addSlider(layout, TabTitleIds.ic_rotation);
      this.widthSlider = this.addSlider(layout, IconIds.ic_width);
      return tab;
   }

   private void buildTextStyleRow(LinearLayout container) {
      LinearLayout row = new LinearLayout(this.getActivity());
      row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER);
      this.boldButton = this.createIconButton(IconIds.ic_bold);
      row.addView(this.boldButton);
      this.italicButton = this.createIconButton(IconIds.ic_italic);
      row.addView(this.italicButton);
      this.boldButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QuateZaFragment.this.getTextStyle().setBold(!QuateZaFragment.this.getTextStyle().isBold());
            QuateZaFragment.this.updateStyleButtons();
            QuateZaFragment.this.renderPreview();
         }
      });
      this.italicButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QuateZaFragment.this.getTextStyle().setItalic(!QuateZaFragment.this.getTextStyle().isItalic());
            QuateZaFragment.this.updateStyleButtons();
            QuateZaFragment.this.renderPreview();
         }
      });
      container.addView(row);
   }

   private TabContent buildShadowSection() {
      LinearLayout layout = this.createSectionLayout();
      TabContent tab = new TabContent(layout);
      tab.setTitleRes(IconIds.ic_shadow_offset_x);
      this.shadowOffsetXSlider = this.addSlider(layout, IconIds.ic_shadow_offset_x);
      this.shadowOffsetYSlider = this.addSlider(layout, IconIds.ic_shadow_offset_y);
      this.glowOffsetSlider = this.addSlider(layout, IconIds.ic_glow_offset);
      return tab;
   }

   private TabContent buildReferenceSection() {
      LinearLayout layout = this.createSectionLayout();
      TabContent tab = new TabContent(layout);
      tab.setTitleRes(IconIds.ic_reference);
      this.buildReferenceStyleRow(layout);
      this.referenceSizeSlider = this.addSlider(layout, TabTitleIds.ic_text_size);
      return tab;
   }

   private TabContent buildBlurSection() {
      LinearLayout layout = this.createSectionLayout();
      TabContent tab = new TabContent(layout);
      tab.setTitleRes(IconIds.ic_blur);
      this.blurSlider = this.addSlider(layout, IconIds.ic_blur);
      return tab;
   }

   private TabContent buildEffectSection() {
      LinearLayout layout = this.createSectionLayout();
      TabContent tab = new TabContent(layout);
      tab.setTitleRes(IconIds.ic_effect_shadow);
      this.addEffectRow(layout);
      this.effectStrengthSlider = this.addSlider(layout, IconIds.ic_effect_strength);
      return tab;
   }

   private TabContent buildTextSection() {
      LinearLayout layout = this.createSectionLayout();
      TabContent tab = new TabContent(layout);
      tab.setTitleRes(TabTitleIds.ic_text_size);
      this.buildTextStyleRow(layout);
      this.sizeSlider = this.addSlider(layout, TabTitleIds.ic_text_size);
      // The stroke slider needs API 21 or later
      if (this.isAndroidFive()) {
         this.strokeSlider = this.addSlider(layout, IconIds.ic_stroke);
      }

      return tab;
   }

   /**
    * Only built when more than one font is configured. Items come from the project's children of
    * entry; without a project the adapter receives a null list.
    */
   private TabContent buildFontList() {
      ViewGroup layout = this.createSectionLayout();
      TabContent tab = new TabContent(layout);
      tab.setTitleRes(TabTitleIds.ic_font);
      FragmentActivity activity = this.getActivity();
      if (activity != null) {
         RecyclerView recyclerView = new RecyclerView(activity);
         recyclerView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
         recyclerView.setHasFixedSize(true);
         recyclerView.setLayoutManager(new LinearLayoutManager(activity));
         ListResult children = null;
         if (this.project != null) {
            children = this.project.getChildren(this.entry);
         }

         List fontItems = null;
         if (children != null) {
            fontItems = children.getItems();
         }

         this.fontAdapter = new FontListAdapter(recyclerView, this.getActivity(), this.getAppContext(), fontItems);
         this.fontAdapter.setTextColor(this.getTextColor());
         this.fontAdapter.setAccentColor(this.getAccentColor());
         // Picking a font reloads the typeface before rendering, because the renderer draws with
         // typeface and not with the stored name.
         this.fontAdapter.setSelectListener(new FontListAdapter.FontSelectListener() {
            @Override
            public void onFontSelected(View view, String fontName) {
               QuateZaFragment.this.getTextStyle().setFontName(fontName);
               QuateZaFragment.this.updateTypeface();
               QuateZaFragment.this.renderPreview();
            }
         });
         recyclerView.setAdapter(this.fontAdapter);
         layout.addView(recyclerView);
      }

      return tab;
   }

   private TabContent buildBackgroundSection() {
      // Zero top padding, unlike the 10dp that createSectionLayout gives the other sections.
      ViewGroup layout = this.createPaddedLayout(0);
      TabContent tab = new TabContent(layout);
      tab.setTitleRes(IconIds.ic_background);
      FragmentActivity activity = this.getActivity();
      if (activity != null) {
         RecyclerView recyclerView = new RecyclerView(activity);
         recyclerView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
         recyclerView.setPadding(this.dp(1), this.dp(1), this.dp(1), this.dp(1));
         recyclerView.setHasFixedSize(true);
         // A four-column grid. Position 0 is the picker cell and the later positions are
         // background assets.
         recyclerView.setLayoutManager(new GridLayoutManager(this.getActivity(), 4));
         ImageList assetList = this.getBackgroundAssets();
         this.backgroundAdapter = new ImageAdapter(this.getActivity(), this.getAppContext(), assetList);
         this.backgroundAdapter.setAccentColor(this.getAccentColor());
         this.backgroundAdapter.setClickListener(new ImageAdapter.ImageClickListener() {
            @Override
            public void onItemClick(View view, int position) {
               // Clears the render guard so this click re-renders even while an asynchronous blur
               // is still pending. That stale result is dropped: by the blur listener once a newer
               // blur is requested, else by drawComposite, which checks isRendering.
               QuateZaFragment.this.isRendering = false;
               // The first item opens the image picker
               if (position == 0) {
                  QuateZaFragment.this.pickImage();
               } else {
                  // Releasing before rendering makes renderPreview reload photoBitmap from the new
                  // asset path and rebuild baseBitmap at the new image's size.
                  ImageEntry entry = QuateZaFragment.this.backgroundAdapter.getItem(position);
                  QuateZaFragment.this.getTextStyle().setBackground(MediaSource.ASSETS, entry.getPath());
                  QuateZaFragment.this.releaseBitmaps();
                  QuateZaFragment.this.renderPreview();
               }
            }
         });
         recyclerView.setAdapter(this.backgroundAdapter);
         layout.addView(recyclerView);
      }

      return tab;
   }

   public boolean hasReference() {
      Bundle args = this.getArguments();
      return args != null ? StringUtils.isNotBlank(args.getString("reference")) : false;
   }

   private int getIconAccentColor() {
      return this.getAccentColor();
   }

   private int getIconInactiveColor() {
      return Color.parseColor("#909090");
   }

   /**
    * SRC_IN keeps the icon's shape and replaces its colours with the tint colour.
    */
   private ColorFilter createTintFilter(int color) {
      return BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN);
   }

   /**
    * Maps a touch to saturation along x and brightness along inverted y, both inside the 8dp
    * margin that drawColorPicker leaves and clamped to 0..1. For example, width 400 and padding
    * 24: x=200 gives (200-24)/352=0.5 saturation, and y=24 gives brightness 1.
    */
   private int pickColorAt(int x, int y) {
      int padding = this.dp(8);
      float width = this.colorMapView.getWidth();
      float doublePadding = padding * 2.0F;
      this.saturation = Math.min(1.0F, Math.max(0.0F, (x - padding) / (width - doublePadding)));
      float brightness = Math.max(0.0F, Math.min(1.0F, 1.0F - (y - padding) / (this.colorMapView.getHeight() - doublePadding)));
      return Color.HSVToColor(new float[]{this.hue, this.saturation, brightness});
   }

   /**
    * Inverse of the cursor position in drawHueSlider. Integer division truncates the result. For
    * example, width 1000 and padding 48: x=500 gives 452*360/904=180. Touches left of the padding
    * clamp to 0 and touches past the right end clamp to 360.
    */
   private int pickHueAt(int x) {
      int width = this.hueView.getWidth() - this.getPaddingSize() * 2;
      return Math.max(0, Math.min((x - this.getPaddingSize()) * 360 / width, 360));
   }

   /**
    * Keeps the selected colour's saturation and brightness and replaces only its hue, so dragging
    * along the strip does not reset the point chosen on the map.
    */
   private void applyHue(int hueValue) {
      float[] hsv = this.getHsvSelection();
      hsv[0] = hueValue;
      int newColor = Color.HSVToColor(hsv);
      this.getTextStyle().setColor(newColor);
   }

   private float[] getHsvSelection() {
      float[] hsv = new float[3];
      Color.colorToHSV(this.getSelectedColor(), hsv);
      // Black loses its saturation, so keep the last picked one
      if (hsv[2] == 0.0F) {
         hsv[1] = this.saturation;
      }

      return hsv;
   }

   /**
    * The width is capped at 97 and at 100 minus x, so the box stays inside the right edge. Left
    * alignment keeps x. Centre alignment moves x left by half the growth, and right alignment by
    * all of it, never below 0. For example, centre alignment with x=30 and width 40 going to 50
    * gives a difference of 10, so x becomes 25.
    */
   private void applyWidth(float widthValue) {
      TextStyleModel style = this.getTextStyle();
      float newWidth = Math.min(widthValue, Math.min(100.0F - style.getX(), 97.0F));
      float widthDiff = newWidth - style.getWidth();
      style.setWidth(newWidth);
      float x;
      switch (style.getAlignment()) {
         case CENTER:
            x = style.getX();
            widthDiff /= 2.0F;
            break;
         case RIGHT:
            x = style.getX();
            break;
         default:
            return;
      }

      style.setX(Math.max(x - widthDiff, 0.0F));
   }

   /**
    * Action ids 200 to 203 map to share image, share video, save image and save video. Any other
    * id is ignored.
    */
   public void handleMenuAction(int actionId) {
      switch (actionId) {
         case 200:
            this.shareImageAction();
            break;
         case 201:
            this.shareVideoAction();
            break;
         case 202:
            this.saveImage();
            break;
         case 203:
            this.saveVideo();
            break;
         default:
            break;
      }
   }

   public void saveImage() {
      this.exportImage(1);
   }

   public void saveVideo() {
      this.exportVideo(1);
   }

   public void shareImageAction() {
      this.exportImage(2);
   }

   public void shareVideoAction() {
      this.exportVideo(2);
   }

   /**
    * Share mode 2 checks feature 205 and shares the file; any other mode checks feature 204 and
    * saves it. A disabled feature or a failed access check returns before anything is written.
    */
   public void exportImage(int share) {
      int feature = share == 2 ? 205 : 204;
      FeatureFlags flags = this.getFeatureFlags();
      if (flags.isEnabled(feature)) {
         if (!flags.checkAccess(feature)) {
            return;
         }

         String imageFilename = this.getTempPath(this.textRef, "jpg");
         Uri fileUri = null;
         // Under scoped storage the JPEG is written through saveImageUri under the entry's base
         // name. Otherwise it goes to a temp path, and that path's folder is created first.
         if (PermissionUtils.isScoped()) {
            imageFilename = this.getBaseName(this.textRef) + ".jpg";
            fileUri = this.saveImageUri(imageFilename);
         } else {
            FileUtilsCompat.ensureDir(FileUtilsCompat.toFile(imageFilename));
            // saveImageFile writes baseBitmap as a JPEG at quality 90. The uri is obtained only when
            // that write reports success.
            if (this.saveImageFile(imageFilename)) {
               fileUri = this.getFileResolver().getUriFor(new File(imageFilename));
               this.openFile(imageFilename);
            }
         }

         // A null uri means the write did not succeed, and nothing further happens.
         if (fileUri != null) {
            if (share == 2) {
               ShareSender sender = new ShareSender(this.getActivity(), this.getShareTarget());
               this.trackEvent("image", this.textRef);
               String shareTitle = this.getShareTitle();
               sender.share(this.getString("Share_Image"), fileUri, shareTitle);
            } else {
               // The host receives the uri only under scoped storage; otherwise it receives just
               // the file path.
               Uri shareUri = PermissionUtils.isScoped() ? fileUri : null;
               this.getEditorHost().onImageSaved(imageFilename, shareUri);
            }
         }
      }
   }

   private void saveAndShareVideo(EntryItem entryItem, String audioPath, int share) {
      String pendingPath = FileUtils.buildName(this.getTempFolder(), "output.m4a");
      AudioSaver.AudioSaveOptions options = new AudioSaver.AudioSaveOptions() {};
      String sourcePath = audioPath;
      if (sourcePath.startsWith("content://")) {
         Uri sourceUri = Uri.parse(sourcePath);
         this.getFileResolver().clearTempCache();
         sourcePath = this.getFileResolver().getFileName(sourceUri);
      }

      this.getAudioSaver().save(this.textRef, entryItem, sourcePath, pendingPath, options, false);
   }

   /**
    * pendingShareType is recorded before the access checks so that a later onSaveRequested uses
    * the same mode. The feature id is 206 for sharing and 209 for saving. Requires entry to
    * be non-null. The progress dialog is shown before the export starts, and ExportCallback
    * carries the share mode to the later steps.
    */
   public void exportVideo(int share) {
      int feature = share == 2 ? 206 : 209;
      FeatureFlags flags = this.getFeatureFlags();
      boolean enabled = flags.isEnabled(feature);
      this.pendingShareType = share;
      if (enabled && flags.checkAccess(feature)) {
         this.showProgressDialog(share);
         // Uses the latest version of the referenced item, so findItem must find an item for the
         // reference's item id.
         EntryItem entryItem = this.entry.findItem(this.textRef.getItemId()).getLatest();
         this.exportWithCallback(entryItem, new ExportCallback(this, entryItem, share));
      }
   }

   /**
    * Does nothing until isReady. Without storage permission it only shows a toast. When connected
    * it starts the download at once; otherwise it asks for confirmation first.
    */
   private void requestAudioDownload(AudioItem item) {
      if (this.isReady()) {
         if (!PermissionUtils.hasStorage(this.requireContext())) {
            this.showToast(this.getString("Audio_Download_Connect"));
         } else {
            if (this.isConnected()) {
               this.startAudioDownload(item);
            } else {
               this.showAudioDownloadDialog(item);
            }
         }
      }
   }

   /**
    * Builds an export request for the session's item of this entry and passes the audio item as
    * the callback; the cast requires it to be an ExportCallbackType. When no matching item is
    * found, nothing starts.
    */
   private void startAudioDownload(AudioItem item) {
      EditorSession session = this.getSession();
      EntryItem entryItem = this.findEntryItem(this.entry, session);
      if (entryItem != null) {
         ExportRequest request = new ExportRequest(this.project, this.entry, entryItem.getLanguage(), entryItem.getId());
         this.startExport(request, true, (ExportCallbackType)item);
      }
   }

   /**
    * A double tap opens the text editor only when the project enables the edit feature key.
    * Without a project nothing happens.
    */
   private void edit() {
      if (this.project != null && this.project.getFeatures().isEnabled("bc-allow-text-on-image-edit-text")) {
         this.listener.onEditText(this.project, this.entry, this.overlayText, this.referenceText);
      }
   }

   private ImageButton createIconButton(int iconResId) {
      ImageButton button = new ImageButton(this.getActivity());
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2);
      button.setLayoutParams(layout);
      button.setImageResource(iconResId);
      return button;
   }

   /**
    * Loads the background once per release: it picks a random asset when no path is set and falls
    * back to a black 1080x1080 square when nothing decodes. It then either blurs asynchronously or
    * composites at once. Calls made while isRendering is true are dropped, not queued, so the last
    * control change before a render finishes shows only at the next render.
    */
   private void renderPreview() {
      if (!this.isRendering) {
         this.isRendering = true;
         TextStyleModel styleObj = this.getTextStyle();
         // photoBitmap is null on the first render and after releaseBitmaps. Clearing
         // snapshotStyle afterwards forces the blur and mask to be rebuilt for the new image.
         if (this.photoBitmap == null) {
            switch (styleObj.getBackgroundSource()) {
               case ASSETS:
                  this.photoBitmap = ImageUtils.loadBitmap(this.getStorage(), this.pickRandomBackground());
                  break;
               case STORAGE:
                  this.photoBitmap = BitmapFactory.decodeFile(this.pickRandomBackground());
                  break;
               default:
                  break;
            }

            // Also covers an unrecognised source and a path that fails to load or decode.
            if (this.photoBitmap == null) {
               this.photoBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
               new Canvas(this.photoBitmap).drawColor(Color.BLACK);
            }

            this.snapshotStyle = null;
         }

         if (this.photoBitmap != null) {
            // The blur is redone only when there was no earlier composite or the blur strength
            // changed since then. Other style changes reuse blurredBitmap.
            if (styleObj.getBlur() > 0 && (this.snapshotStyle == null || styleObj.getBlur() != this.snapshotStyle.getBlur())) {
               // The blur radius is a percentage of the photo width; for example, a width of 1080
               // and a blur of 5 give a radius of 54. Glide runs asynchronously, and isRendering
               // stays true until its listener calls drawComposite, so renders requested in the
               // meantime are dropped. The listener runs on a Glide thread and hands the
               // composite to the main thread, where the bitmaps are also released.
               int blurRadius = this.photoBitmap.getWidth() * styleObj.getBlur() / 100;
               int blurRequest = ++this.blurRequests;
               Handler mainHandler = new Handler(Looper.getMainLooper());
               Glide.with(this.getBaseActivity()).asBitmap().load(this.photoBitmap).transform(new BlurTransformation(blurRadius)).listener(new RequestListener<Bitmap>() {
                  @Override
                  public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                     // On failure the unblurred photo is composited instead, so drawComposite
                     // still runs and releases the render guard.
                     mainHandler.post(() -> {
                        if (blurRequest == QuateZaFragment.this.blurRequests) {
                           QuateZaFragment.this.drawComposite(QuateZaFragment.this.photoBitmap);
                        }
                     });
                     return false;
                  }

                  @Override
                  public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                     mainHandler.post(() -> {
                        if (blurRequest == QuateZaFragment.this.blurRequests) {
                           QuateZaFragment.this.blurredBitmap = resource;
                           QuateZaFragment.this.drawComposite(QuateZaFragment.this.blurredBitmap);
                        }
                     });
                     return false;
                  }
               }).submit();
            } else {
               // Blur unchanged: the cached blurredBitmap is reused. With blur 0 the plain photo
               // is drawn.
               this.drawComposite(styleObj.getBlur() > 0 ? this.blurredBitmap : this.photoBitmap);
            }
         }
      }
   }

   /**
    * Only the mask is recycled. It is owned here and only drawn into baseBitmap, unlike the
    * bitmaps that releaseBitmaps merely dereferences.
    */
   private void releaseMaskBitmap() {
      if (this.maskBitmap != null) {
         this.maskBitmap.recycle();
         this.maskBitmap = null;
      }
   }

   /**
    * Returns at once when isRendering was cleared meanwhile, for example by a click on the picker
    * cell during a blur. source feeds only the mask path. With the mask off, photoBitmap is drawn.
    */
   private void drawComposite(Bitmap source) {
      if (this.isRendering) {
         TextStyleModel styleObj = this.getTextStyle();
         Bitmap mask;
         if (this.getTextStyle().isMaskEnabled()) {
            // The mask depends on the source and on the shadow and glow offsets, so it is rebuilt
            // only when one of those changed or when nothing has been composited since the last
            // reload.
            boolean needsRedraw = this.snapshotStyle == null
               || styleObj.getBlur() != this.snapshotStyle.getBlur()
               || styleObj.getShadowOffsetX() != this.snapshotStyle.getShadowOffsetX()
               || styleObj.getShadowOffsetY() != this.snapshotStyle.getShadowOffsetY()
               || styleObj.getGlowOffset() != this.snapshotStyle.getGlowOffset();
            if (needsRedraw) {
               this.releaseMaskBitmap();
               this.maskBitmap = ImageUtils.applyMask(
                  source, styleObj.getShadowOffsetY(), styleObj.getShadowOffsetX(), styleObj.getGlowOffset()
               );
            }

            mask = this.maskBitmap;
         } else {
            mask = this.photoBitmap;
         }

         // baseBitmap takes the size and config of the first layer drawn after a release. A null
         // config falls back to ARGB_8888.
         if (this.baseBitmap == null) {
            Bitmap.Config bitmapConfig = mask.getConfig();
            if (bitmapConfig == null) {
               bitmapConfig = Bitmap.Config.ARGB_8888;
            }

            try {
               this.baseBitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), bitmapConfig);
            } catch (OutOfMemoryError e) {
               Bitmap.Config lowMemConfig = Bitmap.Config.RGB_565;
               this.baseBitmap = Bitmap.createBitmap(mask.getWidth() / 2, mask.getHeight() / 2, lowMemConfig);
            }
         }

         Canvas canvas = new Canvas(this.baseBitmap);
         // When the widths match, the layer is drawn one to one; otherwise it is scaled into the
         // canvas rectangle.
         if (mask.getWidth() == this.baseBitmap.getWidth()) {
            canvas.drawBitmap(mask, 0.0F, 0.0F, null);
         } else {
            Rect cavasRect = new Rect();
            cavasRect.set(0, 0, this.baseBitmap.getWidth() - 1, this.baseBitmap.getHeight() - 1);
            canvas.drawBitmap(mask, null, cavasRect, null);
         }

         int imageHeight = this.baseBitmap.getHeight();
         // The watermark is drawn before the text, so the text appears over it.
         this.drawWatermark(canvas);
         // Blank text skips both the fit and the draw, and renderedHeight keeps its previous
         // value.
         if (StringUtils.isNotBlank(this.overlayText)) {
            // For example, if size 10 measures 60% of the height, the size grows through 12, 14
            // and 16. That yields about 72, 84 and then 96%, so maxFontSize becomes 16 while the
            // style keeps 10.
            if (this.firstRender) {
               // Shrink the text to at most 80% of the image height, then find the
               // size at which it reaches 90% to use as the size slider maximum
               float scaledHeight = this.measureTextHeight() * 100.0F / imageHeight;

               while (scaledHeight > 80.0F) {
                  styleObj.setSize(TextSizeUnit.PERCENT, styleObj.getSize() - 0.5F);
                  scaledHeight = this.measureTextHeight() * 100.0F / imageHeight;
               }

               float originalSize = styleObj.getSize();

               while (scaledHeight < 90.0F) {
                  styleObj.setSize(TextSizeUnit.PERCENT, styleObj.getSize() + 2.0F);
                  scaledHeight = this.measureTextHeight() * 100.0F / imageHeight;
               }

               this.maxFontSize = styleObj.getSize();
               styleObj.setSize(TextSizeUnit.PERCENT, originalSize);
               // The slider is set after maxFontSize changes, so its progress reflects the new
               // range for the restored size.
               this.applySliderProgress(this.sizeSlider, styleObj.getSize(), this.getMinFontSize(), this.getMaxFontSize());
               styleObj.setY(TextSizeUnit.PERCENT, 0.0F);
               styleObj.setAnchorMode(AnchorMode.CENTER);
            }

            this.getTextStyle().setCanvasWidth(this.baseBitmap.getWidth());
            this.getTextStyle().setCanvasHeight(this.baseBitmap.getHeight());
            this.renderedHeight = this.getRenderer().drawText(canvas, this.getTextStyle(), this.typeface, this.overlayText, this.referenceText);
         }

         // The guard is cleared here and not in renderPreview, which is what lets the asynchronous
         // blur hold it until the composite is done.
         this.firstRender = false;
         this.isRendering = false;
         if (this.snapshotStyle == null) {
            this.snapshotStyle = new TextStyleModel();
         }

         // The snapshot lets the next render skip the blur and the mask when their inputs are
         // unchanged.
         this.snapshotStyle.copyFrom(styleObj);
         Activity activity = this.getActivity();
         if (activity != null) {
            // The view is updated on the UI thread.
            activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  QuateZaFragment.this.imageView.setImageBitmap(QuateZaFragment.this.baseBitmap);
                  QuateZaFragment.this.imageView.requestLayout();
               }
            });
         }
      }
   }

   /**
    * The width is a settings percentage of the canvas width, and the height keeps the watermark's
    * aspect ratio. For example, a 1080 canvas with width 20 gives 216, and a 400x100 watermark
    * then gets height 54. The bitmap is loaded once and survives background changes.
    */
   private void drawWatermark(Canvas canvas) {
      String imagePath = this.getWatermarkPath();
      if (StringUtils.isNotBlank(imagePath)) {
         if (this.watermarkBitmap == null) {
            this.watermarkBitmap = ImageUtils.loadBitmap(this.getStorage(), imagePath);
         }

         ProjectSettings settings = this.getProjectSettings();
         int margin = settings.getInt("text-on-image-watermark-margin");
         int imageWidth = settings.getInt("text-on-image-watermark-width");
         TextPosition position = TextPosition.fromName(settings.getString("text-on-image-watermark-position"));
         int actualWidth = this.baseBitmap.getWidth() * imageWidth / 100;
         int actualHeight = (int)((double)this.watermarkBitmap.getHeight() / (double)this.watermarkBitmap.getWidth() * (double)actualWidth);
         RectInfo rect = TextPosition.computeRect(
            position, this.baseBitmap.getWidth(), this.baseBitmap.getHeight(), actualWidth, actualHeight, margin
         );
         Rect canvasRect = new Rect();
         canvasRect.set(rect.getX(), rect.getY(), rect.getX() + actualWidth, rect.getY() + actualHeight);
         canvas.drawBitmap(this.watermarkBitmap, null, canvasRect, null);
      }
   }

   /**
    * Uses the project's font for entry, or the configured default font when there is no
    * project or the name is blank.
    */
   private void loadFontFromText() {
      String fontName;
      if (this.entry != null && this.project != null) {
         fontName = this.project.getFontName(this.entry);
      } else {
         fontName = null;
      }

      if (StringUtils.isBlank(fontName)) {
         fontName = this.getAppContext().getConfig().getFonts().getDefault().getName();
      }

      this.getTextStyle().setFontName(fontName);
      this.updateTypeface();
   }

   /**
    * Must run after every font name change, since renders use typeface and not the name.
    */
   private void updateTypeface() {
      String fontName = this.getTextStyle().getFontName();
      this.typeface = this.getFontLoader().loadFont(this.getContext(), this.getAppContext(), fontName);
   }

   /**
    * Reads the style's hex colour, passing white as the parse fallback.
    */
   private int getSelectedColor() {
      return ImageUtils.parseColor(this.getTextStyle().getColorHex(), Color.WHITE);
   }

   /**
    * Pushes the whole style into the controls. The null checks skip controls whose tab or view was
    * not built, such as the stroke slider below API 21 or the font list when only one font exists.
    */
   private void refreshControls() {
      TextStyleModel styleObj = this.getTextStyle();
      this.updateStyleButtons();
      this.updateSliders(styleObj);
      this.updateHueStrip();
      this.updateColorMap();
      if (this.fontAdapter != null) {
         this.fontAdapter.setSelectedFont(styleObj.getFontName());
      }
   }

   /**
    * Each range here must match the one applySliderValue uses for the same slider; otherwise a
    * small slider move would make the value jump.
    */
   private void updateSliders(TextStyleModel styleObj) {
      if (this.sizeSlider != null) {
         this.applySliderProgress(this.sizeSlider, styleObj.getSize(), this.getMinFontSize(), this.getMaxFontSize());
      }

      if (this.strokeSlider != null) {
         this.applySliderProgress(this.strokeSlider, styleObj.getStroke(), 0.0F, 0.2F);
      }

      if (this.rotationSlider != null) {
         this.applySliderProgress(this.rotationSlider, styleObj.getRotation(), -20.0F, 100.0F);
      }

      this.syncWidthSlider();
      if (this.opacitySlider != null) {
         this.applySliderProgress(this.opacitySlider, styleObj.getOpacity(), 50.0F, 100.0F);
      }

      if (this.shadowOffsetXSlider != null) {
         this.applySliderProgress(this.shadowOffsetXSlider, styleObj.getShadowOffsetX(), -100.0F, 100.0F);
      }

      if (this.shadowOffsetYSlider != null) {
         this.applySliderProgress(this.shadowOffsetYSlider, styleObj.getShadowOffsetY(), -80.0F, 80.0F);
      }

      if (this.glowOffsetSlider != null) {
         this.applySliderProgress(this.glowOffsetSlider, styleObj.getGlowOffset(), -100.0F, 100.0F);
      }

      if (this.blurSlider != null) {
         this.applySliderProgress(this.blurSlider, styleObj.getBlur(), 0.0F, 10.0F);
      }

      if (this.effectStrengthSlider != null) {
         this.applySliderProgress(this.effectStrengthSlider, styleObj.getEffectStrength(), 0.0F, 0.2F);
      }

      if (this.referenceSizeSlider != null) {
         this.applySliderProgress(this.referenceSizeSlider, styleObj.getFontPercent(), 40.0F, 100.0F);
      }
   }

   /**
    * Kept separate so that a pinch can update only the width slider.
    */
   private void syncWidthSlider() {
      if (this.widthSlider != null) {
         this.applySliderProgress(this.widthSlider, this.getTextStyle().getWidth(), 20.0F, 100.0F);
      }
   }

   /**
    * Re-tints every toggle: the accent colour when its state is active, grey otherwise. Buttons
    * that have not been built are skipped.
    */
   private void updateStyleButtons() {
      TextStyleModel styleObj = this.getTextStyle();
      if (this.alignLeftButton != null) {
         this.tintIconButton(this.alignLeftButton, IconIds.ic_align_left, styleObj.getAlignment() == TextAlignment.LEFT);
      }

      if (this.alignCenterButton != null) {
         this.tintIconButton(this.alignCenterButton, IconIds.ic_align_center, styleObj.getAlignment() == TextAlignment.CENTER);
      }

      if (this.alignRightButton != null) {
         this.tintIconButton(this.alignRightButton, IconIds.ic_align_right, styleObj.getAlignment() == TextAlignment.RIGHT);
      }

      if (this.boldButton != null) {
         this.tintIconButton(this.boldButton, IconIds.ic_bold, styleObj.isBold());
      }

      if (this.italicButton != null) {
         this.tintIconButton(this.italicButton, IconIds.ic_italic, styleObj.isItalic());
      }

      if (this.noEffectButton != null) {
         this.tintIconButton(this.noEffectButton, IconIds.ic_effect_none, styleObj.getEffect() == TextEffect.NONE);
      }

      if (this.shadowButton != null) {
         this.tintIconButton(this.shadowButton, IconIds.ic_effect_shadow, styleObj.getEffect() == TextEffect.SHADOW);
      }

      if (this.glowButton != null) {
         this.tintIconButton(this.glowButton, IconIds.ic_effect_glow, styleObj.getEffect() == TextEffect.GLOW);
      }

      if (this.referenceBoldButton != null) {
         this.tintIconButton(this.referenceBoldButton, IconIds.ic_bold, styleObj.isReferenceBold());
      }

      if (this.referenceItalicButton != null) {
         this.tintIconButton(this.referenceItalicButton, IconIds.ic_italic, styleObj.isReferenceItalic());
      }
   }

   private void tintIconButton(ImageButton button, int iconResId, boolean isActive) {
      button.setImageDrawable(ImageUtils.tint(ResourcesCompat.getDrawable(this.getResources(), iconResId, null), isActive ? this.getAccentColor() : Color.GRAY));
   }

   /**
    * The tab order is background, fonts (only with more than one font), text, alignment, colour,
    * effect, shadow, blur, then reference (only with reference text). Icons are matched to tabs by
    * index, so tabs and the TabContent list must stay in the same order.
    */
   private void setupTabs() {
      TabLayout tabLayout = this.rootView.findViewById(ViewIds.tabs);
      CustomViewPager viewPager = this.rootView.findViewById(ViewIds.view_pager);
      // With swiping off, pages change only through the tabs.
      viewPager.setSwipeable(false);
      // Without a tab layout, none of the sections are built.
      if (tabLayout != null) {
         tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
         tabLayout.setSelectedTabIndicatorHeight(this.dp(4));
         tabLayout.setSelectedTabIndicatorColor(this.getAccentColor());
         tabLayout.setBackgroundColor(this.readColorSetting("ImageTabsBackgroundColor", Color.WHITE));
         List<TabContent> tabs = new ArrayList<>();
         tabs.add(this.buildBackgroundSection());
         if (this.hasMultipleFonts()) {
            tabs.add(this.buildFontList());
         }

         tabs.add(this.buildTextSection());
         tabs.add(this.buildAlignSection());
         tabs.add(this.buildColorSection());
         tabs.add(this.buildEffectSection());
         tabs.add(this.buildShadowSection());
         tabs.add(this.buildBlurSection());
         if (StringUtils.isNotBlank(this.referenceText)) {
            tabs.add(this.buildReferenceSection());
         }

         viewPager.setAdapter(new TabPagerAdapter(tabs));
         // A limit of 10 covers all of the at most nine pages, so every page, and the controls
         // built into it, stays alive.
         viewPager.setOffscreenPageLimit(10);
         tabLayout.setupWithViewPager(viewPager);

         for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
               tab.setIcon(tabs.get(i).getTitleRes());
               Drawable icon = tab.getIcon();
               if (icon != null) {
                  // Tab 0 starts selected, so only it gets the accent tint. The listener below
                  // keeps the tints in step after that.
                  icon.setColorFilter(this.createTintFilter(i == 0 ? this.getIconAccentColor() : this.getIconInactiveColor()));
               }
            }
         }

         tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
               Drawable icon = tab.getIcon();
               if (icon != null) {
                  icon.setColorFilter(QuateZaFragment.this.createTintFilter(QuateZaFragment.this.getIconAccentColor()));
               }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
               Drawable icon = tab.getIcon();
               if (icon != null) {
                  icon.setColorFilter(QuateZaFragment.this.createTintFilter(QuateZaFragment.this.getIconInactiveColor()));
               }
            }
         });
      }
   }

   private LinearLayout createSectionLayout() {
      return this.createPaddedLayout(10);
   }

   private LinearLayout createPaddedLayout(int topPadding) {
      LinearLayout layout = new LinearLayout(this.getActivity());
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      layout.setLayoutParams(params);
      layout.setPadding(0, this.dp(topPadding), 0, 0);
      layout.setOrientation(LinearLayout.VERTICAL);
      return layout;
   }

   private int getSliderBarColor() {
      return this.readColorSetting("SliderBarColor", Color.LTGRAY);
   }

   private int getSliderProgressColor() {
      return this.readColorSetting("SliderProgressColor", Color.GRAY);
   }

   private int getTextColor() {
      return this.readColorSetting("TextColor", Color.BLACK);
   }

   /**
    * Reads the same TextColor setting as getTextColor; only the fallback differs.
    */
   private int getTextColorDark() {
      return this.readColorSetting("TextColor", Color.DKGRAY);
   }

   /**
    * The accent colour is the slider progress colour, so tabs, toggles and adapters match the
    * sliders.
    */
   private int getAccentColor() {
      return this.getSliderProgressColor();
   }

   /**
    * The given default is used only when parseColor cannot read the stored value. The store lookup
    * has its own default from the settings.
    */
   private int readColorSetting(String key, int defaultValue) {
      return ImageUtils.parseColor(
         this.getAppContext().getSettings().getStore().get(key, this.getAppContext().getSettings().getDefaultValue()), defaultValue
      );
   }

   private String getShareTitle() {
      return this.getAppContext().getShareText(this.textRef);
   }

   /**
    * The activity's current fragment must implement EditorHost, or this cast fails.
    */
   private EditorHost getEditorHost() {
      return (EditorHost)this.getBaseActivity().getCurrentFragment();
   }

   /**
    * Chooses an asset only when the style has no background path yet, and stores that choice in
    * the style, so later reloads keep the same image. With no assets the path stays as it was.
    */
   private String pickRandomBackground() {
      if (!this.getTextStyle().hasBackgroundPath()) {
         ImageList assetList = this.getBackgroundAssets();
         if (!assetList.isEmpty()) {
            Random random = new Random();
            int count = assetList.size();
            int randomIndex = random.nextInt(count);
            this.getTextStyle().setBackground(MediaSource.ASSETS, assetList.get(randomIndex).getPath());
         }
      }

      return this.getTextStyle().getBackgroundPath();
   }

   private ImageList getBackgroundAssets() {
      return this.getAppContext().getConfig().getAssets().list("background");
   }

   private boolean hasMultipleFonts() {
      return this.getAppContext().getConfig().getFonts().size() > 1;
   }

   private TextStyleModel getTextStyle() {
      return this.textStyle;
   }

   /**
    * Default padding is 18dp on the left and 6dp on top. The colour section passes its own values
    * through addSliderWithPadding.
    */
   private ProgressSlider addSlider(ViewGroup parent, int iconRes) {
      int leftPadding = this.dp(18);
      int topPadding = this.dp(6);
      return this.addSliderWithPadding(parent, iconRes, leftPadding, topPadding);
   }

   private ProgressSlider addSliderWithPadding(ViewGroup parent, int iconRes, int leftPadding, int topPadding) {
      LinearLayout row = new LinearLayout(this.getActivity());
      row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
      row.setPadding(leftPadding, topPadding, this.dp(18), 0);
      row.setOrientation(LinearLayout.HORIZONTAL);
      ImageView icon = new ImageView(this.getActivity());
      LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(this.dp(36), -1);
      icon.setLayoutParams(iconParams);
      icon.setPadding(this.dp(6), 0, this.dp(6), 0);
      icon.setImageResource(iconRes);
      icon.setColorFilter(this.getTextColorDark());
      row.addView(icon);
      ProgressSlider slider = new ProgressSlider(this.getActivity());
      LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(0, -1);
      sliderParams.weight = 1.0F;
      sliderParams.setMargins(0, 0, 0, 0);
      slider.setLayoutParams(sliderParams);
      slider.setPadding(this.dp(4), this.dp(8), 0, this.dp(8));
      slider.setBarColor(this.getSliderBarColor());
      slider.setProgressColor(this.getSliderProgressColor());
      // All sliders share this listener code; applySliderValue tells them apart by identity.
      slider.setOnSeekBarChangeListener(new ProgressSlider.ProgressChangeListener() {
         @Override
         public void onProgressChanged(ProgressSlider slider, int progress) {
            QuateZaFragment.this.applySliderValue(slider, progress);
            QuateZaFragment.this.renderPreview();
         }
      });
      row.addView(slider);
      parent.addView(row);
      return slider;
   }

   /**
    * Maps progress 0..100 linearly into each slider's range. For example, rotation progress 25
    * gives -20+25*120/100=10. Width goes through applyWidth, so x follows the alignment.
    */
   private void applySliderValue(View sliderView, int progress) {
      TextStyleModel styleObj = this.getTextStyle();
      int percentValue;
      if (sliderView == this.sizeSlider) {
         float value = this.sliderValueToFloat(progress, this.getMinFontSize(), this.getMaxFontSize());
         styleObj.setSize(TextSizeUnit.PERCENT, value);
      } else if (sliderView == this.strokeSlider) {
         styleObj.setStroke(this.sliderValueToFloat(progress, 0.0F, 0.2F));
      } else if (sliderView == this.rotationSlider) {
         percentValue = this.sliderValueToInt(progress, -20.0F, 100.0F);
         styleObj.setRotation(TextSizeUnit.PERCENT, percentValue);
      } else if (sliderView == this.widthSlider) {
         this.applyWidth(this.sliderValueToFloat(progress, 20.0F, 100.0F));
      } else if (sliderView == this.opacitySlider) {
         styleObj.setOpacity(this.sliderValueToInt(progress, 50.0F, 100.0F));
      } else if (sliderView == this.shadowOffsetXSlider) {
         styleObj.setShadowOffsetX(this.sliderValueToInt(progress, -100.0F, 100.0F));
      } else if (sliderView == this.shadowOffsetYSlider) {
         styleObj.setShadowOffsetY(this.sliderValueToInt(progress, -80.0F, 80.0F));
      } else if (sliderView == this.glowOffsetSlider) {
         styleObj.setGlowOffset(this.sliderValueToInt(progress, -100.0F, 100.0F));
      } else if (sliderView == this.blurSlider) {
         styleObj.setBlur(this.sliderValueToInt(progress, 0.0F, 10.0F));
      } else if (sliderView == this.effectStrengthSlider) {
         styleObj.setEffectStrength(this.sliderValueToFloat(progress, 0.0F, 0.2F));
      } else if (sliderView == this.referenceSizeSlider) {
         styleObj.setFontPercent(this.sliderValueToInt(progress, 40.0F, 100.0F));
      }
   }

   /**
    * Inverse of sliderValueToFloat, truncated to an int. For example, opacity 75 in 50..100 gives
    * 25*100/50=50.
    */
   private void applySliderProgress(ProgressSlider slider, float value, float minValue, float maxValue) {
      int progressValue = (int)((value - minValue) * 100.0F / (maxValue - minValue));
      slider.setProgress(progressValue);
   }

   @Override
   public int getPreviewHeightLimit() {
      return 75;
   }

   private float sliderValueToFloat(int progress, float minValue, float maxValue) {
      return minValue + progress * (maxValue - minValue) / 100.0F;
   }

   /**
    * The cast truncates toward zero. For example, progress 33 on the shadow Y range -80..80 gives
    * -80+52.8=-27.2, which becomes -27.
    */
   private int sliderValueToInt(int progress, float minValue, float maxValue) {
      return (int)this.sliderValueToFloat(progress, minValue, maxValue);
   }

   /**
    * These convert between percent of the canvas and pixels in both directions; all four need
    * baseBitmap to exist.
    */
   private int percentToPixelsX(float percentValue) {
      return (int)(percentValue * this.baseBitmap.getWidth() / 100.0F);
   }

   public int percentToPixelsY(float percentValue) {
      return (int)(percentValue * this.baseBitmap.getHeight() / 100.0F);
   }

   public float pixelsToPercentX(int pixelValue) {
      return (float)(pixelValue * 100.0 / this.baseBitmap.getWidth());
   }

   public float pixelsToPercentY(int pixelValue) {
      return (float)(pixelValue * 100.0 / this.baseBitmap.getHeight());
   }

   private float getMaxFontSize() {
      return this.maxFontSize;
   }

   /**
    * Lower end of the size slider; the upper end is maxFontSize.
    */
   private float getMinFontSize() {
      return 3.0F;
   }

   private int getPaddingSize() {
      return this.dp(16);
   }

   /**
    * Skipped until the view has been laid out and has a width. The layout-change listener calls it
    * again once it has.
    */
   private void updateHueStrip() {
      if (this.hueView.getWidth() > 0) {
         Bitmap hueStrip = this.drawHueSlider(this.hueView.getWidth());
         this.hueView.setImageBitmap(hueStrip);
      }
   }

   private void updateColorMap() {
      int width = this.colorMapView.getWidth();
      int height = this.colorMapView.getHeight();
      if (width > 0 && height > 0) {
         Bitmap colorMap = this.drawColorPicker(width, height);
         this.colorMapView.setImageBitmap(colorMap);
      }
   }

   /**
    * A 101x101 tile gives saturation and brightness in steps of 0.01 for the current hue field. It
    * is stretched into the view minus an 8dp margin. colorMapBitmap is reallocated only when the
    * view size changes. The cursor follows the selected colour's HSV. Its outline is black on
    * light, weakly saturated colours (s<0.4, v>0.6) and white otherwise.
    */
   private Bitmap drawColorPicker(int width, int height) {
      // The tile is allocated once but refilled on every call, because it depends on the hue
      // field.
      if (this.colorPickerBitmap == null) {
         int tileSize = 101;
         this.colorPickerBitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
      }

      float[] hsv = this.getHsvSelection();
      int tileSize = 101;
      int margin = this.dp(8);
      int tileLimit = tileSize * tileSize;
      int[] colors = new int[tileLimit];
      float[] hsvColor = new float[3];
      int index = 0;

      // Saturation grows to the right, brightness grows upwards
      for (int y = 100; y >= 0; y--) {
         for (int x = 0; x <= 100; x++) {
            hsvColor[0] = (float)this.hue;
            hsvColor[1] = (float)x / 100.0F;
            hsvColor[2] = (float)y / 100.0F;
            colors[index] = Color.HSVToColor(hsvColor);
            index++;
         }
      }

      this.colorPickerBitmap.setPixels(colors, 0, tileSize, 0, 0, tileSize, tileSize);
      if (this.colorMapBitmap != null && (this.colorMapBitmap.getWidth() != width || this.colorMapBitmap.getHeight() != height)) {
         this.colorMapBitmap.recycle();
         this.colorMapBitmap = null;
      }

      if (this.colorMapBitmap == null) {
         this.colorMapBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      }

      Canvas gradients = new Canvas(this.colorMapBitmap);
      // CLEAR wipes the reused bitmap, so the margins stay transparent and the previous cursor
      // disappears.
      gradients.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      Rect boundsRect = new Rect(margin, margin, width - margin, height - margin);
      gradients.drawBitmap(this.colorPickerBitmap, null, boundsRect, null);
      int usableWidth = width - margin * 2;
      // For example, saturation 0.5 in a 400-wide view with a 24 margin puts the cursor at
      // 24+0.5*352=200.
      int cursorX = (int)(margin + hsv[1] * usableWidth);
      int usableHeight = height - margin * 2;
      int cursorY = (int)(margin + (1.0F - hsv[2]) * usableHeight);
      int cursorSize = this.dp(6);
      Paint circlePaint = new Paint();
      circlePaint.setStyle(Paint.Style.FILL);
      int selectedColor = this.getSelectedColor();
      int outlineColor = (hsv[1] < 0.4 && hsv[2] > 0.6) ? Color.BLACK : Color.WHITE;
      circlePaint.setColor(selectedColor);
      gradients.drawCircle((float)cursorX, (float)cursorY, (float)cursorSize, circlePaint);
      circlePaint.setStyle(Paint.Style.STROKE);
      circlePaint.setColor(outlineColor);
      circlePaint.setStrokeWidth((float)this.dp(3));
      gradients.drawCircle((float)cursorX, (float)cursorY, (float)cursorSize, circlePaint);
      return this.colorMapBitmap;
   }

   /**
    * Hue strip 36dp high with a rounded cursor at hue/360 across the width minus the padding. For
    * example, with width 1000, padding 48 and hue 180, the cursor sits at 180/360*904+48=500, the
    * inverse of pickHueAt. hueSliderBitmap is allocated from the first width it receives.
    */
   private Bitmap drawHueSlider(int width) {
      int height = this.dp(36);
      if (this.hueStripBitmap == null) {
         this.hueStripBitmap = this.createHueBitmap();
      }

      int inset = this.dp(6);
      int padding = this.getPaddingSize();
      if (this.hueSliderBitmap == null) {
         this.hueSliderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      }

      Canvas gradients = new Canvas(this.hueSliderBitmap);
      // CLEAR wipes the reused bitmap, so the old cursor disappears before the strip is drawn
      // again.
      gradients.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      Rect boundsRect = new Rect(padding, inset, width - padding, height - inset);
      gradients.drawBitmap(this.hueStripBitmap, null, boundsRect, null);
      int cursorX = (int)(this.hue / 360.0F * (float)(width - padding * 2) + (float)padding);
      Paint circlePaint = new Paint();
      float[] hsv = new float[]{(float)this.hue, 1.0F, 1.0F};
      circlePaint.setStyle(Paint.Style.FILL);
      circlePaint.setColor(Color.HSVToColor(hsv));
      // The cursor is a 12dp-wide bar inset 3dp from top and bottom, filled with the fully
      // saturated hue and outlined in the dark text colour.
      RectF cursorRect = new RectF(
         (float)(cursorX - this.dp(6)), (float)this.dp(3), (float)(cursorX + this.dp(6)), (float)(height - this.dp(3))
      );
      gradients.drawRoundRect(cursorRect, (float)this.dp(3), (float)this.dp(3), circlePaint);
      circlePaint.setStyle(Paint.Style.STROKE);
      circlePaint.setColor(this.getTextColorDark());
      circlePaint.setStrokeWidth(ImageUtils.dpToPx(this.getContext(), 2.5F));
      gradients.drawRoundRect(cursorRect, (float)this.dp(3), (float)this.dp(3), circlePaint);
      return this.hueSliderBitmap;
   }

   /**
    * One pixel per degree from 0 to 360 inclusive, so 361 pixels. The strip is stretched to the
    * view width when it is drawn.
    */
   private Bitmap createHueBitmap() {
      int pixelCount = 361;
      Bitmap bitmap = Bitmap.createBitmap(pixelCount, 1, Bitmap.Config.ARGB_8888);
      int[] hueColors = new int[pixelCount];
      float[] hsv = new float[]{0.0F, 1.0F, 1.0F};
      int index = 0;

      for (int i = 0; i <= 360; i++) {
         hsv[0] = (float)i;
         hueColors[index] = Color.HSVToColor(hsv);
         index++;
      }

      bitmap.setPixels(hueColors, 0, pixelCount, 0, 0, pixelCount, 1);
      return bitmap;
   }

   /**
    * Writes baseBitmap as a quality-90 JPEG through ImageUtils.saveToUri. The name passed along is
    * built from the file's MIME type and the app's media directory.
    */
   private Uri saveImageUri(String baseName) {
      String filename = FileUtils.buildName(this.getFileResolver().getMimeType(baseName), this.getAppContext().getMediaDir());
      int jpegQuality = 90;
      return ImageUtils.saveToUri(this.getSaveContext(), this.baseBitmap, baseName, jpegQuality, filename);
   }

   private void openFile(String filePath) {
      FileUtils.open(this.getBaseActivity(), filePath);
   }

   private boolean saveImageFile(String filePath) {
      int jpegQuality = 90;
      return ImageUtils.saveBitmap(this.baseBitmap, filePath, jpegQuality);
   }

   /**
    * The modern path uses pickMediaLauncher, which registerPhotoPicker registered under the same
    * availability check.
    */
   private void pickImage() {
      if (this.isPhotoPickerAvailable()) {
         this.pickImageModern();
      } else {
         this.pickImageLegacy();
      }
   }

   private void pickImageModern() {
      PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
         .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
         .build();
      this.pickMediaLauncher.launch(request);
   }

   /**
    * Falls back to ACTION_GET_CONTENT for JPEG and PNG, gated by feature 210. The activity starts
    * the intent, so the result arrives at the activity with request code 2000, not at this
    * fragment.
    */
   private void pickImageLegacy() {
      FeatureFlags flags = this.getFeatureFlags();
      if (flags.requestAccess(210)) {
         int requestCode = 2000;
         Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
         intent.setType("image/*");
         intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
         Activity activity = this.getActivity();
         if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
         }
      }
   }

   /**
    * A blank path keeps the current background but still releases the bitmaps and re-renders,
    * which reloads the same path.
    */
   public void setBackgroundImage(String path) {
      if (StringUtils.isNotBlank(path)) {
         this.getTextStyle().setBackground(MediaSource.STORAGE, path);
      }

      this.releaseBitmaps();
      this.renderPreview();
   }

   /**
    * photoBitmap, blurredBitmap and baseBitmap are only dereferenced, not recycled: the preview
    * shows baseBitmap until the next composite, and a pending blur may still read photoBitmap.
    * The next renderPreview reloads from the style's background path.
    */
   private void releaseBitmaps() {
      this.photoBitmap = null;
      this.blurredBitmap = null;
      this.releaseMaskBitmap();
      this.baseBitmap = null;
   }

   /**
    * An indeterminate progress dialog with only a cancel button. Cancelling hides it and clears
    * the activity's busy state.
    */
   private void showProgressDialog(int share) {
      String title = this.getString(share == 2 ? "Share_Video" : "Text_On_Image_Save_Video");
      String message = this.getString("Video_Creating_Video");
      DialogBuilder builder = new DialogBuilder(title, message);
      builder.setProgressStyle(ProgressStyle.INDETERMINATE);
      builder.setButtons(EnumSet.of(DialogButton.CANCEL));
      builder.setListener(new DialogListener() {
         @Override
         public void onButton(DialogHandle dialog, DialogButton button) {
            if (button == DialogButton.CANCEL) {
               QuateZaFragment.this.cancelProgress();
            }
         }

         @Override
         public void onOption(DialogHandle dialog, int which, boolean checked) {
            DialogListenerDefaults.onOption(this, dialog, which, checked);
         }
      });
      this.showProgress(builder);
   }

   /**
    * Yes starts the download; any other button hides the progress.
    */
   private void showAudioDownloadDialog(AudioItem addedItem) {
      String title = this.getString("Audio_Download_Title");
      String message = this.getString("Audio_Download_Confirm");
      EnumSet<DialogButton> buttons = EnumSet.of(DialogButton.YES, DialogButton.NO);
      DialogListener dialogListener = new DialogListener() {
         @Override
         public void onButton(DialogHandle dialog, DialogButton button) {
            if (button == DialogButton.YES) {
               QuateZaFragment.this.startAudioDownload(addedItem);
            } else {
               QuateZaFragment.this.hideProgress();
            }
         }

         @Override
         public void onOption(DialogHandle dialog, int which, boolean checked) {
            DialogListenerDefaults.onOption(this, dialog, which, checked);
         }
      };
      DialogBuilder builder = new DialogBuilder(title, message);
      builder.setButtons(buttons);
      builder.setListener(dialogListener);
      this.showDialog(builder);
   }

   private void cancelProgress() {
      this.hideProgress();
      this.getBaseActivity().getBusyState().clear();
   }

   /**
    * Only the first watermark asset is used. A null or empty list returns null, which makes
    * drawWatermark skip drawing.
    */
   private String getWatermarkPath() {
      ImageList watermarkList = this.getConfig().getAssets().list("watermark");
      return watermarkList != null && !watermarkList.isEmpty() ? watermarkList.get(0).getPath() : null;
   }

   /**
    * Starts from a fresh model and applies the optional config: bold for font-weight "bold",
    * italic for font-style "italic", and a colour parsed with white as its fallback. Any other
    * value leaves the model's defaults.
    */
   private void loadTextStyle() {
      this.textStyle = new TextStyleModel();
      String fontStyle = this.getConfig().getString("ui.text-on-image", "font-weight");
      if (StringUtils.isNotBlank(fontStyle) && fontStyle.equals("bold")) {
         this.textStyle.setBold(true);
      }

      fontStyle = this.getConfig().getString("ui.text-on-image", "font-style");
      if (StringUtils.isNotBlank(fontStyle) && fontStyle.equals("italic")) {
         this.textStyle.setItalic(true);
      }

      String textColorString = this.getConfig().getValue("ui.text-on-image", "color");
      if (StringUtils.isNotBlank(textColorString)) {
         int color = ImageUtils.parseColor(textColorString, Color.WHITE);
         this.textStyle.setColor(color);
      }
   }

   /**
    * When the audio saver prepares an output path for this entry, the video is built from it with
    * the share mode stored by exportVideo. Otherwise the base class's performSave handles the
    * request. Like exportVideo, this needs entry to be non-null.
    */
   @Override
   protected void onSaveRequested(ExportRequest request, boolean isAudio, ExportCallbackType callback) {
      ReferenceData referenceData = this.resolveReference(request.getProject());
      String preparedPath = this.getAudioSaver().prepareOutput(request.getEntryId(), referenceData, request.getProject().getName());
      if (StringUtils.isNotBlank(preparedPath)) {
         this.showProgressDialog(this.pendingShareType);
         EntryItem entryItem = this.entry.findItem(this.textRef.getItemId()).getLatest();
         this.saveAndShareVideo(entryItem, preparedPath, this.pendingShareType);
      } else {
         this.performSave(request, true, callback);
      }
   }

   /**
    * Keeps the task in downloadTask and runs it from the request's source path to targetPath.
    */
   @Override
   protected void executeLoadTask(RenderRequest request, String targetPath, ExportCallbackType callback) {
      this.downloadTask = new DownloadTask(request, callback);
      this.downloadTask.execute(request.getSourcePath(), targetPath);
   }

   /**
    * onDown returns true so the detector keeps tracking the gesture and can report scrolls and
    * double taps.
    */
   private class PreviewGestureListener extends GestureDetector.SimpleOnGestureListener {
      private PreviewGestureListener() {
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
         edit();
         return true;
      }

      @Override
      public boolean onDoubleTapEvent(MotionEvent e) {
         return true;
      }

      @Override
      public boolean onDown(MotionEvent e) {
         return true;
      }

      /**
       * Moves the text box by the drag, scaled from view pixels to bitmap pixels. For example, a
       * 1080 bitmap in a 540 view turns a 10px move to the left into 20 bitmap pixels to the left.
       * The box stays 3% from the left, top and bottom edges, and x stays at most 97 minus the
       * width. The anchor switches to NONE, replacing the CENTER anchor that the first render set.
       */
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
         if (!isScaling && baseBitmap != null) {
            TextStyleModel styleObj = getTextStyle();
            float imageRatio = (float)baseBitmap.getWidth() / (float)imageView.getWidth();
            int pixelX = percentToPixelsX(styleObj.getX());
            int newX = pixelX - (int)(distanceX * imageRatio);
            int leftLimit = percentToPixelsX(3.0F);
            newX = Math.max(newX, leftLimit);
            float percentX = pixelsToPercentX(newX);
            float maxX = 100.0F - styleObj.getWidth() - 3.0F;
            percentX = Math.min(percentX, maxX);
            styleObj.setX(percentX);
            int pixelY = percentToPixelsY(styleObj.getY());
            int newY = pixelY - (int)(distanceY * imageRatio);
            int topLimit = percentToPixelsY(3.0F);
            newY = Math.max(newY, topLimit);
            // Uses renderedHeight from the last draw, and is floored at 0 when the text is taller
            // than the canvas.
            int bottomLimit = Math.max(0, baseBitmap.getHeight() - renderedHeight - percentToPixelsY(3.0F));
            newY = Math.min(newY, bottomLimit);
            float percentY = pixelsToPercentY(newY);
            styleObj.setY(TextSizeUnit.PERCENT, percentY);
            styleObj.setAnchorMode(AnchorMode.NONE);
            renderPreview();
         }

         return true;
      }
   }

   /**
    * Pinching multiplies the width by the scale factor through applyWidth, so the same caps and
    * alignment shifts apply. isScaling pauses dragging until the pinch ends.
    */
   private class PreviewScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
      private PreviewScaleListener() {
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
         TextStyleModel styleObj = getTextStyle();
         float scaleFactor = detector.getScaleFactor();
         float width = styleObj.getWidth();
         applyWidth(width * scaleFactor);
         syncWidthSlider();
         renderPreview();
         return true;
      }

      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
         isScaling = true;
         return true;
      }

      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {
         isScaling = false;
      }
   }

   /**
    * Runs performWork with the config's maximum size as its total and chunks of 512, and the task
    * cannot be cancelled.
    */
   private class DownloadTask extends TaskRunner.AsyncRenderTaskBase {
      private final ExportCallbackType callback;

      public DownloadTask(RenderRequest request, ExportCallbackType callback) {
         super(request);
         this.callback = callback;
      }

      @Override
      protected long getTotalSize() {
         return QuateZaFragment.this.getConfig().getMaxSize();
      }

      @Override
      protected long getChunkSize() {
         return 512L;
      }

      @Override
      protected String getTitle() {
         return QuateZaFragment.this.getTaskTitle(this.getTaskId());
      }

      @Override
      protected String getMessage() {
         return QuateZaFragment.this.getTaskMessage(this.getTaskId());
      }

      @Override
      protected boolean isCancellable() {
         return false;
      }

      /**
       * Marks the settings store as saved. If there is a callback and it has a non-blank saved
       * path, that path goes into its record and the record is marked ready. A finished callback's
       * done handler runs last.
       */
      @Override
      protected void performWork() {
         SettingsStore settings = QuateZaFragment.this.getSettingsHolder().getStore();
         QuateZaFragment.this.getSettingsHolder().getStore().setSaved(true);
         AudioItem audioItem = this.callback;
         if (audioItem != null) {
            TextRecord audio = audioItem.getRecord();
            String filePath = settings.getSavedPath(this.callback, null);
            if (StringUtils.isNotBlank(filePath)) {
               audio.setPath(filePath);
               audio.setReady(true);
            }

            if (this.callback.isDone()) {
               this.callback.getDoneCallback().onDone();
            }
         }
      }
   }

   /**
    * Implemented by the host activity. onImageFileSelected receives a picked image's file name;
    * onEditText receives the project, the entry and both texts for editing.
    */
   public interface OnTextSelectedListener {
      void onImageFileSelected(String path);

      void onEditText(Project project, ProjectEntry entry, String text, String refText);
   }
}
