/*
 * Shows an image passed in by Uri, scaled to the screen, and lets the user switch between a
 * zoomable preview and a fixed square crop view with rotation, then saves the chosen bitmap and
 * returns its Uri as the result. onCreate starts LoadScaledPreviewImageAsyncTask, whose loadImage
 * callback stores the bitmap, attaches PhotoViewAttacher and enables the buttons. The crop/preview
 * button swaps views and carries the working bitmap in mImageBitmap between them. Done picks the
 * bitmap from whichever view is visible and runs SaveImageAsyncTask, whose returnImageUri callback
 * sets RESULT_OK and finishes.
 */
package in.quasafen.ui.extras;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import in.quasafen.R;
import com.edmodo.cropper.CropImageView;
import uk.co.senab.photoview.PhotoViewAttacher;
import in.quasafen.task.LoadScaledPreviewImageAsyncTask;
import in.quasafen.task.SaveImageAsyncTask;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import in.quasafen.utils.CroutonUtils;
import in.quasafen.utils.LogUtils;

/**
 * This activity displays images, loaded from a {@link Uri} that were provided 'out of
 * the box'.
 */
public class PreviewImageActivity extends Activity implements LoadScaledPreviewImageAsyncTask.LoadScaledPreviewImageAsyncTaskCallback, View.OnClickListener, SaveImageAsyncTask.SaveImageAsyncTaskCallback {
    private static final String TAG = LogUtils.makeLogTag(PreviewImageActivity.class);
    /**
     * Extra key for the incoming image Uri, reused as the key for the saved image Uri in the
     * result Intent.
     */
    public final static String INTENT_PICTURE = "picture";
    /**
     * Boolean extra; when true the button layout is hidden, so the image can only be viewed and
     * never cropped or saved.
     */
    public final static String INTENT_TYPE_PREVIEW = "intentPreview";
    /**
     * Result extra, always set to true in returnImageUri.
     */
    public final static String INTENT_PICTURE_IS_SAVED = "picturesaved";
    
    private static final int ROTATE_NINETY_DEGREES = 90;
    /**
     * Subtracted unscaled from the display height in pixels to leave room for the button row.
     */
    private static final int BUTTON_HEIGHT = 48;
    /**
     * Equal width and height with a fixed ratio force a square crop rectangle.
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;

    /**
     * This {@link ImageView} is wrapped by a {@link PhotoViewAttacher} so the loaded image
     * can be zoomed and panned.
     */
    ImageView mImageView;
    CropImageView mCropImageView;
    LoadScaledPreviewImageAsyncTask mLoadScaledPreviewImageAsyncTask;

    Button mCropPreview;
    Button mRotate;
    Button mDone;

    /**
     * Target size handed to the loader; for a 1080x1920 display this gives 1080 by 1872.
     */
    int mDstWidth;
    int mDstHeight;

    private PhotoViewAttacher mAttacher;

    SaveImageAsyncTask mSaveImageAsyncTask;

    /**
     * Working bitmap shared by both views: set by loadImage or the default drawable, replaced by
     * the crop result when switching back to preview, and saved on Done.
     */
    Bitmap mImageBitmap;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photoview);
        
        if (getIntent().getBooleanExtra(INTENT_TYPE_PREVIEW, false)) {
        	findViewById(R.id.activity_photo_preview_button_layout).setVisibility(View.GONE);
        }

        mImageView = (ImageView) findViewById(R.id.activity_photo_preview_photo_view);

        mCropImageView = (CropImageView) findViewById(R.id.activity_photo_preview_crop_image_view);

        mCropPreview = (Button) findViewById(R.id.activity_photo_preview_crop_preview);
        mRotate = (Button) findViewById(R.id.activity_photo_preview_rotate);
        mDone = (Button) findViewById(R.id.activity_photo_preview_use);

        mCropPreview.setOnClickListener(PreviewImageActivity.this);
        mRotate.setOnClickListener(PreviewImageActivity.this);
        mDone.setOnClickListener(PreviewImageActivity.this);

        // Buttons stay disabled until a bitmap exists, so crop, rotate and Done cannot act on an
        // empty view while loading.
        toggleButtonStatus(false);

        mCropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);
        mCropImageView.setFixedAspectRatio(true);

        /**
         * Grab the Uri for the requested image. If it was provided, it will be inside the Intent
         * which started this Activity, stored in the extras.
         */
        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
        	// A missing picture extra leaves the progress bar hidden and the buttons disabled,
        	// with nothing loaded.
        	final Uri mCurrentPhotoUri  = (Uri) extras.get(INTENT_PICTURE);
        	LogUtils.LOGD(TAG, "URI" + mCurrentPhotoUri);

        	if (mCurrentPhotoUri != null) {
        		findViewById(R.id.activity_photo_preview_progress_bar).setVisibility(View.VISIBLE);
        		
        		Display display = getWindowManager().getDefaultDisplay();
        		Point size = new Point();
        		// Display.getSize only exists from API 13; older platforms throw NoSuchMethodError
        		// and fall back to the deprecated getWidth and getHeight.
        		try {
        			display.getSize(size);
        		} catch (NoSuchMethodError ignore) {
        			size.x = display.getWidth();
        			size.y = display.getHeight();
        		}

        		mDstWidth = size.x;
        		mDstHeight = size.y - BUTTON_HEIGHT;

        		mLoadScaledPreviewImageAsyncTask = new LoadScaledPreviewImageAsyncTask(this, PreviewImageActivity.this, mDstWidth, mDstHeight);
        		mLoadScaledPreviewImageAsyncTask.execute(mCurrentPhotoUri);

        		// mImageBitmap is still null here, so the preview view stays blank until loadImage
        		// delivers the bitmap.
        		togglePreviewCropScreen(true);
        	}
        }else{
        	//Show default image
        	Drawable myDrawable = getResources().getDrawable(R.drawable.wallpaper);
        	mImageView.setImageDrawable(myDrawable);
//            Allow us to interact with the ImageView's Drawable
        	mAttacher = new PhotoViewAttacher(mImageView);

        	// The bitmap is pulled from the drawable so crop and Done work the same as with a
        	// loaded image; the cast requires the resource to decode as a BitmapDrawable.
        	mImageBitmap = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
        	togglePreviewCropScreen(true);
        	toggleButtonStatus(true);
        }
        System.out.println("showImagePreview3");
    }

    /**
     * Shows exactly one of the two views and sets the button label that onClick reads to decide
     * the next direction. Rotate is only visible in crop mode. The current mImageBitmap is pushed
     * into the shown view, and the attacher is updated so its zoom matrix matches the new
     * drawable.
     */
    private void togglePreviewCropScreen(boolean _isPreviewScreen) {
        mImageView.setVisibility(_isPreviewScreen ? View.VISIBLE : View.GONE);
        mCropImageView.setVisibility(_isPreviewScreen ? View.GONE : View.VISIBLE);
        mCropPreview.setText(_isPreviewScreen ? R.string.crop : R.string.preview);
        mRotate.setVisibility(_isPreviewScreen ? View.GONE : View.VISIBLE);

        if (_isPreviewScreen) {
            mImageView.setImageBitmap(mImageBitmap);
            if (mAttacher != null) mAttacher.update();
        } else {
            mCropImageView.setImageBitmap(mImageBitmap);
        }
    }

    private void toggleButtonStatus(boolean _isEnabled) {
        mCropPreview.setEnabled(_isEnabled);
        mRotate.setEnabled(_isEnabled);
        mDone.setEnabled(_isEnabled);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clean up the PhotoViewAttacher and remove our listeners
        if (mAttacher != null) {
            mAttacher.cleanup();
        }
        if(mLoadScaledPreviewImageAsyncTask != null) {
            // Flags the loader to stop and drops the reference as the activity goes away.
            mLoadScaledPreviewImageAsyncTask.setRunning(false);
            mLoadScaledPreviewImageAsyncTask = null;
        }
    }

    @Override
    public void loadImage(Bitmap _bitmap) {
        findViewById(R.id.activity_photo_preview_progress_bar).setVisibility(View.GONE);
        if (_bitmap != null) {
            mImageBitmap = _bitmap;
            mImageView.setImageBitmap(_bitmap);

            // Create a new PhotoViewAttacher which allow us to interact with the ImageView's Drawable
            mAttacher = new PhotoViewAttacher(mImageView);

            toggleButtonStatus(true);
        } else {
        	CroutonUtils.showCrouton(this, CroutonUtils.CROUTON_LOAD_IMAGE_ERROR);
        }
    }
    @Override
    protected void onStop() {
      super.onStop();
      // Clears any queued croutons so they are not shown once the activity is no longer visible.
      Crouton.clearCroutonsForActivity(this);
     }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_photo_preview_crop_preview:
            	LogUtils.LOGD(TAG, mCropPreview.getText().toString());
            	LogUtils.LOGD(TAG, getString(R.string.preview));
            	// The direction comes from the current label text, compared case-insensitively: a
            	// label reading Preview means the crop view is showing, so its cropped result
            	// becomes the working bitmap before switching back; any other label enters crop
            	// mode with the current bitmap.
            	if (mCropPreview.getText().toString().equalsIgnoreCase(getString(R.string.preview))) {
                    mImageBitmap = mCropImageView.getCroppedImage();
                    togglePreviewCropScreen(true);
                } else {
                    togglePreviewCropScreen(false);
                }
                break;
            case R.id.activity_photo_preview_rotate:
                rotateImage();
                break;
            case R.id.activity_photo_preview_use:
                useThisImage();
                break;
            default:
                break;
        }
    }

    private void rotateImage() {
        // Rotates only the crop view's image; the preview sees the rotation only once the crop is
        // taken through Preview or Done.
        mCropImageView.rotateImage(ROTATE_NINETY_DEGREES);
    }

    private void useThisImage() {
        // In crop mode the cropped area is saved; otherwise the bitmap currently shown in the
        // preview view is used.
        if (mCropImageView.getVisibility() == View.VISIBLE) {
            mImageBitmap = mCropImageView.getCroppedImage();
        } else {
            mImageBitmap = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
        }
        finishThisActivity();
    }

    private void finishThisActivity() {
        findViewById(R.id.activity_photo_preview_progress_bar).setVisibility(View.VISIBLE);
        runSaveImageTask();
    }

    private void runSaveImageTask() {
    	LogUtils.LOGD(TAG, "mImageCaptureUrirunSaveImageTask");
        // Any earlier save task is flagged to stop and released before a new one starts, so
        // repeated Done taps keep one task reference.
        if(mSaveImageAsyncTask != null) {
            mSaveImageAsyncTask.setRunning(false);
            mSaveImageAsyncTask = null;
        }
        mSaveImageAsyncTask = new SaveImageAsyncTask(this, this);
        mSaveImageAsyncTask.execute(mImageBitmap);
    }
    
    
    @Override
	protected void onPause() {
		super.onPause();
		 // A save still running when the activity pauses is flagged to stop and its reference
		 // dropped.
		 if(mSaveImageAsyncTask != null) {
	            mSaveImageAsyncTask.setRunning(false);
	            mSaveImageAsyncTask = null;
	        }
	}

	@Override
    public void returnImageUri(Uri _returnedUri) {
    	// Expects a non-null Uri from the save task; it goes back under the same key used for the
    	// input picture.
    	LogUtils.LOGD(TAG, _returnedUri.toString());
    	Intent intent = new Intent();
        intent.putExtra(INTENT_PICTURE, _returnedUri);
        intent.putExtra(INTENT_PICTURE_IS_SAVED, true);
        setResult(RESULT_OK, intent);
        finish();
    }
}
