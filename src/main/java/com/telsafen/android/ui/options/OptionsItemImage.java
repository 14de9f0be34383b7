/*
 * Shows a settings row with a small preview of a user-chosen image, saves a downsampled JPEG copy
 * of that image in app storage, and stores its absolute path in settings under the item's key. A
 * click asks the activity to open the gallery with this item as the listener. onImageSelected then
 * decodes the image, writes the file, removes a differently named older file, saves the path,
 * refreshes the preview and notifies the adapter. updatePreview and updateView share the cached
 * path and preview bitmap. When no path is set on a background item, the preview is painted as a
 * gradient sample instead.
 */
package com.telsafen.android.ui.options;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Background;
import com.telsafen.android.ui.GameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class OptionsItemImage extends OptionsItem implements ImageSelectListener {
  private final String filename;
  private final boolean isBackground;
  /**
   * Settings value the current thumbnail was built from; updatePreview compares against it so an
   * unchanged path does not rebuild the thumbnail.
   */
  private String path;
  private Bitmap preview;
  
  /**
   * Side in unscaled units, multiplied by the activity scale, so a scale of 2.0 gives a 64x64
   * preview.
   */
  private static final int PREVIEW_SIZE = 32;
  
  OptionsItemImage(OptionsListAdapter listAdapter, String optionKey, String filename, int nameId, boolean isBackground) {
    super(listAdapter, optionKey, nameId);
    
    this.isBackground = isBackground;
    this.filename = filename;
    // Built here so a preview exists before the first bind.
    updatePreview();
  }
  
  
  @Override
  public int getLayoutId() {
    return R.layout.options_item_image;
  }

  @Override
  public void updateView(View view) {
    final TextView name = view.findViewById(R.id.OptionsItem_Name);
    if (name != null) {
      name.setText(this.name);
      name.setTextColor(this.adapter.getActivity().getUiTheme().getTextColor());
    }
        
    // Recomputed on every bind because the stored path or the gradient colors may have changed
    // since the last one.
    updatePreview();
    
    final TextView pathView = view.findViewById(R.id.OptionsItem_Path);
    if (pathView != null)
      pathView.setVisibility(View.GONE);
    
    final ImageView previewView = view.findViewById(R.id.OptionsItem_Preview);
    if (previewView != null) 
      previewView.setImageBitmap(preview);
  }
  
  @SuppressWarnings("SuspiciousNameCombination")
  private void updatePreview() {
    final Settings settings = this.adapter.getSettings();
    final String curPath = settings.getString(this.key, null);
    float scale = adapter.getActivity().getScale();
    if (curPath != null) {
      if ((this.path == null) || (!curPath.equals(this.path))) {
        int size = (int)(PREVIEW_SIZE * scale);
        final Bitmap newPreview = Utils.createThumbnail(this.adapter.getActivity(), curPath, size, size);
        this.path = curPath;
        // keep the previous preview when the thumbnail could not be created
        if (newPreview != null) {
          this.preview = newPreview;
        }
      }
    } else {
      // Clearing the cache means a later non-null path always builds a fresh thumbnail, even if it
      // is the same string as before.
      this.path = null;
    }
        
    // The gradient is repainted on every call, reusing any existing bitmap, including an older
    // thumbnail left in preview.
    if ((this.path == null) && this.isBackground) {
      if (this.preview == null) {
        int size = (int)(PREVIEW_SIZE * scale);
        this.preview = Utils.createBitmap(size, size);
      }
      if (this.preview != null) {
        final Canvas canvas = new Canvas(this.preview);
        Background.drawGradientSample(canvas, new Rect(0, 0, this.preview.getWidth(), this.preview.getHeight()), settings.get(ColorKey.BACKGROUND_COLOR1), settings.get(ColorKey.BACKGROUND_COLOR2), settings.get(IntKey.GRADIENT_TYPE));
      }
    }
  }
  
  @Override
  public void onItemClick() {
    this.adapter.getActivity().startGallery(this);
  }
  
  @Override
  public void onImageSelected(Uri uri) {
    try {
      final GameActivity activity = this.adapter.getActivity();

      final ContentResolver resolver = activity.getContentResolver();
      InputStream input = resolver.openInputStream(uri);

      final BitmapFactory.Options options = new BitmapFactory.Options();
      // First pass reads only the dimensions, so no pixel memory is allocated.
      options.inJustDecodeBounds = true;
      try {
        BitmapFactory.decodeStream(input, null, options);
      } finally {
        if (input != null) {
          try {
            input.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

      int w = options.outWidth;
      int h = options.outHeight;

      int max = Utils.getMaxDisplaySide(activity);
      // Takes the smaller ratio so neither side falls below the display maximum. With 4000x3000
      // and max 1920, the ratios are 2 and 1, so div is 1 and the image is decoded at full size.
      int div = Math.min(w / max, h / max);
      // Reopened because the bounds pass consumed the first stream.
      input = resolver.openInputStream(uri);
      Bitmap bitmap;
      try {
        System.gc();
        // A sample size below 2 does not shrink the image, so such cases use a plain decode.
        if (div >= 2) {
          options.inSampleSize = div;
          options.inJustDecodeBounds = false;
          bitmap = BitmapFactory.decodeStream(input, null, options);
        } else {
          bitmap = BitmapFactory.decodeStream(input);
        }
      } finally {
        if (input != null) {
          try {
            input.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

      if (bitmap == null)
        return;
      
      String dataDir = null;
      // On Q and later the external files dir is preferred; otherwise, or if it is unavailable,
      // the internal data dir is used.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        File file = activity.getExternalFilesDir(null);
        if (file != null) {
          dataDir = file.getAbsolutePath();
        }
      }
      if (dataDir == null) {
        dataDir = activity.getApplicationInfo().dataDir;
      }
      if (dataDir != null) {
        final StringBuilder path = new StringBuilder(dataDir);
        if (path.charAt(path.length() - 1) != '/')
          path.append('/');
        path.append(filename);
        path.append(".jpg");
        
        final File file = new File(path.toString());
        // The old copy is removed so createNewFile can succeed; if deletion fails, createNewFile
        // returns false and nothing is saved or changed.
        if (file.exists()) {
          if (!file.delete()) {
            Log.e("OptionsItemImage", "\"" + file.getName() + "\" deletion error");
          }
        }
        if (file.createNewFile()) {
          try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
          }
          
          final String newPath = file.getAbsolutePath();

          final String oldPath = activity.settings.getString(this.key, null);
          // An older file with the same path was already overwritten above, so only a different
          // path is deleted.
          if ((oldPath != null) && (!oldPath.equals(newPath))) {
            final File oldFile = new File(oldPath);
            if (oldFile.exists()) {
              if (!oldFile.delete()) {
                Log.e("OptionsItemImage", "\"" + oldFile.getName() + "\" deletion error");
              }
            }
          }

          // Must precede updatePreview, which reads the new path from settings to rebuild the
          // thumbnail.
          activity.settings.setString(this.key, newPath);
          updatePreview();
          this.adapter.onOptionKeyChanged(this.key, newPath);
          this.adapter.updateListView();
        }
      }
      bitmap.recycle();
    } catch (OutOfMemoryError | Exception e) {
      e.printStackTrace();
    }
  }
}
