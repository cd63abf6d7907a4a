/*
 * Runs a camera screen that captures square photos or takes a picture returned by another
 * activity, and hands the result on. When the preview surface is created it opens the saved
 * camera, or else the back camera, or else the front one. It then picks the largest size the
 * camera supports for both preview and picture, and sizes the preview view to the screen width.
 * Taps focus and meter around the touch point, and the shutter either focuses first or shoots at
 * once. onPictureTaken crops the frame to a square, rotates it, writes it as PNG and moves on.
 * Orientation readings rotate the shutter, gallery and flash buttons. The camera id and flash mode
 * are saved in SharePersistent preferences and restored the next time a camera opens.
 */
package com.cyveren.yummydiary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.WatermarkLab;
import com.cyveren.yummydiary.PickPhotoActivity.ImageItem;
import com.cyveren.yummydiary.widget.OrientationEventListenerWidget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TakePictureActivity extends BaseActivity implements View.OnClickListener, Camera.AutoFocusCallback,
        Camera.PictureCallback, SurfaceHolder.Callback,
        OrientationEventListenerWidget.AnimationOrientationEventListener {
    /**
     * The open camera, or null after destroyCamera until openPhoneCamera succeeds again.
     */
    private Camera mCamera;
    /**
     * Cached parameters of the open camera. Tap focus, the flash code and focus-mode selection
     * change this object and push it back with setParameters. The touch handler and the shutter
     * branch read it inside try blocks.
     */
    private Camera.Parameters mCameraParameters;
    /**
     * Index of a front-facing camera, left at -1 when none exists. If several cameras share a
     * facing, the scan in onCreate keeps the last index.
     */
    private int mCameraFacingFrontId = -1;
    /**
     * Index of a back-facing camera, -1 when none exists. The camera switch in onClick requires
     * both ids to be non-negative.
     */
    private int mCameraFacingBackId = -1;

    private ImageView mTakePicture;
    private ImageView mOpenGallery;
    private ImageView mChooseCamera;
    private ImageView mFlashLamp;
    private ImageView mBack;
    /**
     * True while the front camera is open. openPhoneCamera sets it from the id it opens.
     * onPictureTaken uses it to choose the crop offset and the rotation direction.
     */
    private boolean mIsCameraFacingFront;
    /**
     * Set only after a successful focus that a tap started, and cleared only by openPhoneCamera.
     * While it is true, the shutter shoots without focusing again.
     */
    private boolean isFocused;
    /**
     * True when the shutter started the autofocus, so onAutoFocus takes the picture on success. A
     * tap and openPhoneCamera both clear it.
     */
    private boolean isTakePicture;
    /**
     * Preference key for the last flash mode. It is written in setFlashMode(String) and read in
     * openPhoneCamera for the back camera.
     */
    private String FLASH_MODE = "flash_mode";
    /**
     * Preference key for the last opened camera index, stored as a decimal string.
     */
    private String CAMERA_ID = "camera_id";

    private SurfaceView surfaceView;
    private SurfaceHolder mHolder;
    private TextView cameraAperture;
    /**
     * Side in pixels of the focus indicator, read from a dimension resource and halved to centre
     * the indicator on the tap.
     */
    private int cameraApertureLength;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WatermarkLab.getWatermarks();
        // The screen width gives the tools bar margin here and the preview width in
        // openPhoneCamera.
        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        mDisplayWidth = mDisplayMetrics.widthPixels;
        mDisplayHeight = mDisplayMetrics.heightPixels;

        LinearLayout rootLayout = (LinearLayout) View.inflate(context, R.layout.a_take_picture, null);
        setContentView(rootLayout);

        FrameLayout toolsLine = (FrameLayout) findViewById(R.id.tools_line);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) toolsLine.getLayoutParams();
        // Pushes the tools bar down by one screen width. This leaves a width-by-width square above
        // it, the same shape as the square crop in onPictureTaken.
        layoutParams.topMargin = mDisplayWidth;
        toolsLine.setLayoutParams(layoutParams);

        // The listener is only created here. openPhoneCamera enables it and destroyCamera disables
        // it.
        orientationEventListener = new OrientationEventListenerWidget(TakePictureActivity.this);

        mBack = (ImageView) findViewById(R.id.btn_back);
        mBack.setOnClickListener(this);

        mChooseCamera = (ImageView) findViewById(R.id.choose_camera);
        mChooseCamera.setOnClickListener(this);

        mTakePicture = (ImageView) findViewById(R.id.take_picture);
        mTakePicture.setOnClickListener(this);

        mOpenGallery = (ImageView) findViewById(R.id.open_gallery);
        mOpenGallery.setOnClickListener(this);

        // No click listener is set here. openPhoneCamera attaches or removes one depending on
        // which camera is open and whether it has a flash.
        mFlashLamp = (ImageView) findViewById(R.id.flash_lamp);

        cameraApertureLength = (int) getResources().getDimension(R.dimen.camera_aperture_length);

        // Classifies every camera index by facing. A device with neither facing leaves both ids at
        // -1, and surfaceCreated then finishes the activity.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCameraFacingFrontId = camIdx;
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraFacingBackId = camIdx;
            }
        }

        cameraAperture = (TextView) findViewById(R.id.camera_aperture);
        surfaceView = (SurfaceView) findViewById(R.id.camera_preview_surface_view);
        mHolder = surfaceView.getHolder();
        // The holder callback drives the camera's life: surfaceCreated opens it and
        // surfaceDestroyed releases it. SURFACE_TYPE_PUSH_BUFFERS matters only on old platforms
        // and is ignored on newer ones.
        mHolder.setKeepScreenOn(true);
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Only the initial press counts. Returning false below leaves the rest of the
                    // gesture unconsumed.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        String focusMode = mCameraParameters.getFocusMode();
                        // Tap-to-focus runs only when the cached focus mode is auto. In any other
                        // mode a tap has no effect.
                        if (focusMode != null && focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            // The focus square is 300 units on a side and the metering square 450,
                            // both centred on the raw screen coordinates of the tap.
                            Rect focusRect = calculateTapArea(event.getRawX(), event.getRawY(), 1f);
                            Rect meteringRect = calculateTapArea(event.getRawX(), event.getRawY(), 1.5f);
                            // Focus and metering areas need API 14. On older versions only the
                            // indicator and the autofocus call below run.
                            if (Build.VERSION.SDK_INT >= 14) {
                                if (mCameraParameters.getMaxNumFocusAreas() > 0) {
                                    List<Camera.Area> focusAreas = new ArrayList<>();
                                    // 1000 is the highest weight a Camera.Area accepts. Each list
                                    // holds a single area, so the weight only has to be valid.
                                    focusAreas.add(new Camera.Area(focusRect, 1000));
                                    mCameraParameters.setFocusAreas(focusAreas);
                                }

                                if (mCameraParameters.getMaxNumMeteringAreas() > 0) {
                                    List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                                    meteringAreas.add(new Camera.Area(meteringRect, 1000));
                                    mCameraParameters.setMeteringAreas(meteringAreas);
                                }
                                mCamera.setParameters(mCameraParameters);
                            }
                            FrameLayout.LayoutParams apertureParams = new FrameLayout.LayoutParams(cameraApertureLength,
                                    cameraApertureLength);
                            // Centres the indicator on the view-relative touch point. For example,
                            // a 100 px indicator and a tap at (300, 400) give margins (250, 350).
                            int marginsLeft = (int) event.getX() - cameraApertureLength / 2;
                            int marginsTop = (int) event.getY() - cameraApertureLength / 2;
                            apertureParams.setMargins(marginsLeft, marginsTop, 0, 0);
                            cameraAperture.setLayoutParams(apertureParams);
                            cameraAperture.setVisibility(View.VISIBLE);
                            // Clearing the flag makes onAutoFocus treat this focus as a tap, so it
                            // hides the indicator instead of shooting.
                            isTakePicture = false;
                            mCamera.autoFocus(TakePictureActivity.this);
                        }
                    }
                } catch (Exception e) {
                    Logger.w(e);
                }
                return false;
            }
        });

        // Shows the newest JPEG or PNG in MediaStore on the gallery button, decoded within 400 dp
        // bounds. When there is none, the layout's own image stays.
        ImageItem image = getLastImageIcon();
        if (image != null) {
            Bitmap bitmap = BitmapTools.getBitmap(image.path, Common.dp2Px(getApplicationContext(), 400),
                    Common.dp2Px(getApplicationContext(), 400));
            mOpenGallery.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns a square of side 300 times coefficient, e.g. 450 for 1.5, kept whole inside the
     * -1000 to 1000 range of camera areas.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        float focusAreaSize = 300;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();

        // Maps the raw screen coordinate into the -1000..1000 camera-area space by dividing by the
        // current preview size. For example, with a 1280x720 preview, x = 640 gives 640 / 1280 *
        // 2000 - 1000 = 0.
        int centerX = (int) (x / getResolution().width * 2000 - 1000);
        int centerY = (int) (y / getResolution().height * 2000 - 1000);

        // Clamps so the whole square stays inside the range. For example, centerX 950 with size
        // 300 gives left 800, which is clamped to 700 so that right ends at 1000.
        int left = clamp(centerX - areaSize / 2, -1000, 1000 - areaSize);
        int top = clamp(centerY - areaSize / 2, -1000, 1000 - areaSize);

        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);

        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right),
                Math.round(rectF.bottom));
    }

    /**
     * Asks the camera for fresh parameters on every call instead of using mCameraParameters. The
     * result is the preview size that openPhoneCamera applied.
     */
    public Camera.Size getResolution() {
        Camera.Parameters params = mCamera.getParameters();
        Camera.Size s = params.getPreviewSize();
        return s;
    }

    /**
     * The upper bound is checked first, so if min exceeded max the result would be max. Callers
     * pass max = 1000 - areaSize, which stays at or above -1000 for sizes up to 2000.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Turns a returned content or file URI into a filesystem path in the field path, then calls
     * getPicture. A result other than RESULT_OK in either handled request calls onCancelled and
     * returns before getPicture.
     */
    @TargetApi(19)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10002) {
            if (resultCode != RESULT_OK) {
                onCancelled();
                return;
            }
            // A result without a URI returns early, so path keeps its earlier value and getPicture
            // is not called.
            Uri bitMapUri = data.getData();
            if (bitMapUri == null) {
                return;
            }
            String uri = bitMapUri.toString();
            if (uri.startsWith("file")) {
                path = uri.replace("file://", "");
            } else {
                path = getDataColumn(getApplicationContext(), bitMapUri, null, null);
            }
            // Diagnostic logging only. It does not affect the result.
            Logger.e("dou_guo", "tempClipPath-->" + tempClipPath);
            Logger.e("dou_guo", "CLIP_PHOTO_OUT_PATH-->" + getIntent().getStringExtra("clip_photo_out_path"));
        } else if (requestCode == 10003) {
            if (resultCode != RESULT_OK) {
                onCancelled();
                return;
            }
            Uri bitMapUri = data.getData();
            String uri = bitMapUri.toString();
            if (uri.startsWith("file")) {
                path = uri.replace("file://", "");
            } else if (DocumentsContract.isDocumentUri(getApplicationContext(), bitMapUri)) {
                // Keeps only the read and write grant bits from the returned intent and tries to
                // persist them. takePersistableUriPermission throws when no persistable grant
                // exists, and that failure is ignored.
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    getContentResolver().takePersistableUriPermission(bitMapUri, takeFlags);
                } catch (Exception e) {
                }
                // A document id such as image:42 splits into a type and a row id. For image, video
                // or audio types the matching MediaStore table is queried with _id = 42. Otherwise
                // the document URI itself is queried.
                String[] split = DocumentsContract.getDocumentId(bitMapUri).split(":");
                String type = split[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null && split.length > 1) {
                    String selection = "_id=?";
                    String[] selectionArgs = new String[] { split[1] };
                    path = getDataColumn(getApplicationContext(), contentUri, selection, selectionArgs);
                } else {
                    path = getDataColumn(getApplicationContext(), bitMapUri, null, null);
                }
            } else {
                path = getDataColumn(getApplicationContext(), bitMapUri, null, null);
            }
        }
        // Reached for every request code, including ones neither branch handles, with whatever
        // path currently holds. A null path from getDataColumn is left for onResume, which runs
        // after this callback.
        getPicture(path);
    }

    /**
     * A null path does nothing here, so onResume can report the missing photo. Otherwise the file
     * is copied to tempClipPath, that copy is passed on, and this activity finishes.
     */
    private void getPicture(String path) {
        if (path != null) {
            Common.copy(path, tempClipPath);
            onGetPicture(tempClipPath);
            finish();
        }
    }

    /**
     * Rejects null or empty paths with false. Otherwise it starts ClipRectPhotoActivity with the
     * photo's EXIF latitude and longitude, the input path and the output path from
     * getTempClipPath. It also forwards this activity's upload_diary_position extra.
     */
    @Override
    protected boolean onGetPicture(String path) {
        if (path == null || "".equals(path)) {
            return false;
        } else {
            Intent intent = new Intent(App.app, ClipRectPhotoActivity.class);
            double[] latlon = Common.getExifLatLon(path);
            intent.putExtra("lat_lon", latlon);
            intent.putExtra("clip_photo_in_path", path);
            intent.putExtra("clip_photo_out_path", getTempClipPath());
            Bundle bundle = new Bundle();
            bundle.putSerializable("upload_diary_position", getIntent().getSerializableExtra("upload_diary_position"));
            intent.putExtras(bundle);
            startActivityForResult(intent, 9352);
            return true;
        }
    }

    /**
     * A stored camera index takes priority, for example "1" opens camera 1. A stored index that
     * matches neither facing id makes openPhoneCamera return without opening anything. With no
     * stored value the back camera is preferred.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsCameraFacingFront = false;
        String cameraId = SharePersistent.getInstance().getPerference(getApplicationContext(), CAMERA_ID);
        if ("".equalsIgnoreCase(cameraId)) {
            if (mCameraFacingBackId >= 0) {
                openPhoneCamera(mCameraFacingBackId);
            } else if (mCameraFacingFrontId >= 0) {
                openPhoneCamera(mCameraFacingFrontId);
            } else {
                finish();
            }
        } else {
            openPhoneCamera(Integer.valueOf(cameraId));
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only logs. All camera setup happens in surfaceCreated and openPhoneCamera.
        Logger.e("dou_guo", "width-->" + width + "  height-->" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera whenever the surface goes away. The next surfaceCreated reopens it.
        destroyCamera();
    }

    /**
     * Decodes the JPEG data, crops a square whose side is the shorter dimension, rotates it, and
     * writes it as PNG to the clip_photo_out_path extra of the launching intent. It then registers
     * the image with saveImageInMediaStore and passes that path to goToUploadDiary before
     * finishing.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Logger.e("dou_guo", "in on picture!");
        FileOutputStream imageFileOS = null;
        try {
            File file = new File(getIntent().getStringExtra("clip_photo_out_path"));

            // Creates missing parent directories so that createNewFile and the stream do not fail
            // on a fresh path.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
            imageFileOS = new FileOutputStream(file);

            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // The square side is the shorter edge. For example, a 1280x720 frame gives 720.
            int length = bitmap.getWidth() < bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
            int x = 0;
            int y = 0;
            Matrix matrix = new Matrix();
            // The front camera takes the square from the far end of the longer side: 1280x720
            // gives x = 560, covering columns 560 to 1280. The back camera takes it from the
            // origin, covering columns 0 to 720. The two are then rotated in opposite directions.
            if (mIsCameraFacingFront) {
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    x = bitmap.getWidth() - length;
                } else {
                    y = bitmap.getHeight() - length;
                }
                bitmap = Bitmap.createBitmap(bitmap, x, y, length, length);
                matrix.setRotate(-90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, length, length, matrix, true);
            } else {
                bitmap = Bitmap.createBitmap(bitmap, x, y, length, length);
                matrix.setRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, length, length, matrix, true);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            imageFileOS.write(baos.toByteArray());
            imageFileOS.flush();
            imageFileOS.close();
            Logger.e("dou_guo", "file.getPath-->" + file.getPath());

            saveImageInMediaStore(bitmap, false);

            // The bitmap is recycled only after both the file write and the MediaStore save have
            // used it.
            bitmap.recycle();

            goToUploadDiary(getIntent(), getIntent().getStringExtra("clip_photo_out_path"));

            finish();
        } catch (Exception e) {
            Logger.w(e);
            restartPreview(camera);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            restartPreview(camera);
        } finally {
            // Closes the stream if an exception skipped the earlier close. Closing an already
            // closed FileOutputStream has no effect.
            if (imageFileOS != null) {
                try {
                    imageFileOS.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A failed restart is only logged, which leaves the preview frozen.
     */
    private void restartPreview(Camera camera) {
        try {
            camera.startPreview();
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    /**
     * On success, a shutter-started focus takes the picture. A tap focus instead hides the
     * indicator 500 ms later and marks the camera focused. On failure nothing changes: the
     * indicator stays visible, and a shutter press must be repeated.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success) {
            if (isTakePicture) {
                mCamera.takePicture(null, null, this);
            } else {
                if (cameraAperture != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cameraAperture.setVisibility(View.GONE);
                            } catch (Exception e) {
                            }
                        }
                    }, 500);
                }
                isFocused = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        case R.id.flash_lamp:
            // Cycles the flash through off, on and auto. The flash listener is attached only by
            // openPhoneCamera when the back camera is open.
            setFlashMode(mCameraParameters);
            break;
        case R.id.choose_camera:
            // Switching needs both cameras. The open one is released first because only one camera
            // can be open at a time. openPhoneCamera then sets the facing flag again from the id
            // it opens.
            if (mCameraFacingFrontId >= 0 && mCameraFacingBackId >= 0) {
                destroyCamera();
                mIsCameraFacingFront = !mIsCameraFacingFront ? true : false;
                if (mIsCameraFacingFront) {
                    openPhoneCamera(mCameraFacingFrontId);
                } else {
                    openPhoneCamera(mCameraFacingBackId);
                }
            }
            break;
        case R.id.open_gallery:
            Analytics.onEvent(current, 41, 0, 3, 0, 0, "");
            pickPhoto();
            break;
        case R.id.take_picture:
            try {
                String focusMode = mCameraParameters.getFocusMode();
                // If the camera is in auto focus mode and not yet focused, it focuses first and
                // lets onAutoFocus shoot. Otherwise it shoots at once, and only this direct path
                // records the analytics event.
                if (!isFocused && focusMode != null && focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    isTakePicture = true;
                    mCamera.autoFocus(this);
                } else {
                    mCamera.takePicture(null, null, this);
                    Analytics.onEvent(current, 41, 0, 2, 0, 0, "");
                }
            } catch (Exception e) {
                Logger.w(e);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Opens and configures one camera. Ids matching neither facing return early, although the
     * orientation listener has already been enabled. Any failure, such as the camera being in use,
     * is only logged, which leaves the screen without a preview.
     */
    private void openPhoneCamera(int cameraId) {
        orientationEventListener.enable();
        if (cameraId == mCameraFacingFrontId) {
            mIsCameraFacingFront = true;
        } else if (cameraId == mCameraFacingBackId) {
            mIsCameraFacingFront = false;
        } else {
            return;
        }
        // A new camera starts unfocused, so the first shutter press focuses before shooting.
        isFocused = false;
        isTakePicture = false;
        try {
            mCamera = Camera.open(cameraId);
            // The index is saved only after Camera.open succeeds, so surfaceCreated reopens the
            // last camera that actually opened.
            SharePersistent.getInstance().savePerference(getApplicationContext(), CAMERA_ID,
                    String.valueOf(cameraId));
            mCameraParameters = mCamera.getParameters();

            List<Camera.Size> supportedPreviewSizes = mCameraParameters.getSupportedPreviewSizes();
            List<Camera.Size> supportedPictureSizes = mCameraParameters.getSupportedPictureSizes();
            Logger.e("dou_guo", "=====>supportedPreviewSizes<=====");
            for (Camera.Size size : supportedPreviewSizes) {
                Logger.e("dou_guo", size.width + " x " + size.height);
            }
            Logger.e("dou_guo", "=====>supportedPictureSizes<=====");
            for (Camera.Size size : supportedPictureSizes) {
                Logger.e("dou_guo", size.width + " x " + size.height);
            }
            // Chooses the widest preview size that also exists exactly as a picture size, so the
            // capture matches the preview framing. For example, preview sizes 1920x1080 and
            // 1280x720 with picture sizes 1280x720 and 640x480 give 1280x720. With no common size,
            // the camera defaults stay.
            if (supportedPreviewSizes != null && supportedPictureSizes != null) {
                Camera.Size size = null;
                for (Camera.Size previewSize : supportedPreviewSizes) {
                    for (Camera.Size pictureSize : supportedPictureSizes) {
                        if (previewSize.width == pictureSize.width && previewSize.height == pictureSize.height) {
                            if (size == null || size.width < previewSize.width) {
                                size = previewSize;
                            }
                            break;
                        }
                    }
                }
                if (size != null) {
                    Logger.e("dou_guo", "size-->" + size.width + " x " + size.height);
                    mCameraParameters.setPreviewSize(size.width, size.height);
                    mCameraParameters.setPictureSize(size.width, size.height);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
                    layoutParams.width = mDisplayWidth;
                    // The preview is shown turned 90 degrees, so the sensor width runs down the
                    // screen. For example, a 1080 px screen with 1280x720 gives a height of 1080 /
                    // 720 * 1280 = 1920.
                    layoutParams.height = (int) ((float) mDisplayWidth / size.height * size.width);
                    surfaceView.setLayoutParams(layoutParams);
                    Logger.e("dou_guo", "[layoutParams] width-->" + layoutParams.width + "  height-->" + layoutParams.height);
                }
            }
            // Applies the sizes before starting the preview, because the preview size cannot
            // change while the preview runs.
            mCamera.setParameters(mCameraParameters);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setDisplayOrientation(getPreviewDegree(TakePictureActivity.this));
            mCamera.startPreview();
            // One initial focus without a callback, so onAutoFocus does not run and isFocused
            // stays false.
            mCamera.autoFocus(null);

            // Auto focus mode is chosen only if the camera lists it. The change takes effect at
            // the second setParameters call below.
            List<String> supportedFocusModes = mCameraParameters.getSupportedFocusModes();
            if (supportedFocusModes != null) {
                for (String s : supportedFocusModes) {
                    if (s.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        mCameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        break;
                    }
                }
            }

            // The front camera always shows the off icon and gets no flash listener. For the back
            // camera the saved mode is restored first. If nothing is saved, a camera with no flash
            // modes shows off, and otherwise the camera's current mode is used.
            if (mIsCameraFacingFront) {
                mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_off);
                mFlashLamp.setOnClickListener(null);
            } else {
                String flashMode = SharePersistent.getInstance().getPerference(getApplicationContext(), FLASH_MODE);
                if ("".equalsIgnoreCase(flashMode)) {
                    if (mCameraParameters.getSupportedFlashModes() == null || mCameraParameters.getSupportedFlashModes().isEmpty()) {
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_off);
                        mFlashLamp.setOnClickListener(this);
                    } else if (mCameraParameters.getFlashMode() != null && !TextUtils.isEmpty(mCameraParameters.getFlashMode())) {
                        setFlashMode(mCameraParameters.getFlashMode());
                        mFlashLamp.setOnClickListener(this);
                    }
                } else {
                    setFlashMode(flashMode);
                    mFlashLamp.setOnClickListener(this);
                }
            }
            // Second apply, carrying the focus mode and flash mode set after the preview started.
            mCamera.setParameters(mCameraParameters);
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    /**
     * Advances the mode read from mCameraParameters: off becomes on, on/red-eye/torch become auto,
     * and auto becomes off. A null or unrecognised mode leaves everything unchanged.
     */
    private void setFlashMode(Camera.Parameters parameters) {
        String flashMode = mCameraParameters.getFlashMode();
        if (Camera.Parameters.FLASH_MODE_OFF.equalsIgnoreCase(flashMode)) {
            setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            flashmode=0;
        } else if (Camera.Parameters.FLASH_MODE_ON.equalsIgnoreCase(flashMode)
                || Camera.Parameters.FLASH_MODE_RED_EYE.equalsIgnoreCase(flashMode)
                || Camera.Parameters.FLASH_MODE_TORCH.equalsIgnoreCase(flashMode)) {
            setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            flashmode=1;
        } else if (Camera.Parameters.FLASH_MODE_AUTO.equalsIgnoreCase(flashMode)) {
            setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            flashmode=2;
        }
    }

    int flashmode=0;
    // 设置闪光灯模式，并按当前方向更新闪光灯按钮图标
    private void setFlashMode(String flashMode) {
        // Picks the icon for the current button orientation: 0 uses the plain drawable, 90 the
        // _270 one, -90 the _90 one, and 180 the _180 one. Any other lastOrientation leaves the
        // icon unchanged.
        if (Camera.Parameters.FLASH_MODE_OFF.equalsIgnoreCase(flashMode)) {
            switch (lastOrientation) {
                case 0:
                    mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_off);
                    break;
                case 90:
                    mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_off_270);
                    break;
                case -90:
                    mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_off_90);
                    break;
                case 180:
                    mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_off_180);
                    break;
            }
            // The saved preference is what openPhoneCamera restores for the back camera.
            SharePersistent.getInstance().savePerference(getApplicationContext(), FLASH_MODE, Camera.Parameters.FLASH_MODE_OFF);
        } else if (Camera.Parameters.FLASH_MODE_ON.equalsIgnoreCase(flashMode)
                || Camera.Parameters.FLASH_MODE_RED_EYE.equalsIgnoreCase(flashMode)
                || Camera.Parameters.FLASH_MODE_TORCH.equalsIgnoreCase(flashMode)) {
            switch (lastOrientation) {
                case 0:
                    mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_on);
                    break;
                case 90:
                    mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_on_270);
                    break;
                case -90:
                    mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_on_90);
                    break;
                case 180:
                    mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_on_180);
                    break;
            }
            // Red-eye and torch share the on icon and are saved as on, while the camera below
            // still receives the original mode string.
            SharePersistent.getInstance().savePerference(getApplicationContext(), FLASH_MODE, Camera.Parameters.FLASH_MODE_ON);
        } else if (Camera.Parameters.FLASH_MODE_AUTO.equalsIgnoreCase(flashMode)) {
            switch (lastOrientation) {
                case 0:
                    mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_auto);
                    break;
                case 90:
                    mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_auto_270);
                    break;
                case -90:
                    mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_auto_90);
                    break;
                case 180:
                    mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_auto_180);
                    break;
            }
            SharePersistent.getInstance().savePerference(getApplicationContext(), FLASH_MODE, Camera.Parameters.FLASH_MODE_AUTO);
        }
        // Applied in every case, including modes none of the branches recognised.
        mCameraParameters.setFlashMode(flashMode);
        mCamera.setParameters(mCameraParameters);
    }

    /**
     * Disables the orientation listener, then stops the preview before releasing the camera. A
     * second call only disables the listener again, because mCamera is null by then.
     */
    private void destroyCamera() {
        orientationEventListener.disable();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Maps the display rotation to a setDisplayOrientation angle: portrait ROTATION_0 gives 90 and
     * landscape ROTATION_90 gives 0. It does not consult CameraInfo.orientation, so the front and
     * back cameras get the same value.
     */
    public static int getPreviewDegree(Activity activity) {
        // 获得手机的方向
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degree = 0;
        // 根据手机的方向计算相机预览画面应该选择的角度
        switch (rotation) {
        case android.view.Surface.ROTATION_0:
            degree = 90;
            break;
        case android.view.Surface.ROTATION_90:
            degree = 0;
            break;
        case android.view.Surface.ROTATION_180:
            degree = 270;
            break;
        case android.view.Surface.ROTATION_270:
            degree = 180;
            break;
        }
        return degree;
    }

    /**
     * Returns the newest JPEG or PNG in external MediaStore images, ordered by descending _ID, or
     * null when there is none.
     */
    private ImageItem getLastImageIcon() {
        ImageItem image = null;
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.TITLE, };
        final String selection = MediaStore.Images.Media.MIME_TYPE + "=? OR " + MediaStore.Images.Media.MIME_TYPE
                + " =?";
        final String[] selectionArg = new String[] { "image/jpeg", "image/png" }; // selectionArgs
        final String sortOrder = MediaStore.Images.Media._ID + " DESC "; // sortOrder
        @SuppressWarnings("deprecation")
        Cursor mCursor = managedQuery(uri, projection, selection, selectionArg, sortOrder);
        if (mCursor != null) {
            // On an empty result, moveToFirst leaves the position equal to the count (0 == 0), so
            // no item is built.
            mCursor.moveToFirst();
            if (mCursor.getPosition() != mCursor.getCount()) {
                image = new ImageItem();
                image.id = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
                image.name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                image.size = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                image.title = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                image.path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                image.folder = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                image.folderName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            }
            // Cursors from managedQuery are closed by the activity. The code closes this one
            // itself only below Ice Cream Sandwich.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mCursor.close();
            }
        }
        return image;
    }

    /**
     * The path resolved by onActivityResult. A null here means resolution failed, and onResume
     * reports it once and resets the field to an empty string.
     */
    private String path = "";
    private OrientationEventListenerWidget orientationEventListener;

    /**
     * Screen size captured once in onCreate.
     */
    int mDisplayWidth;
    int mDisplayHeight;

    DisplayMetrics mDisplayMetrics;

    /**
     * Refreshes the gallery thumbnail on every resume, so a photo saved elsewhere shows up on
     * return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ImageItem image = getLastImageIcon();
        if (image != null) {
            Bitmap bitmap = BitmapTools.getBitmap(image.path, Common.dp2Px(getApplicationContext(), 400),
                    Common.dp2Px(getApplicationContext(), 400));
            mOpenGallery.setImageBitmap(bitmap);
        }

        // Shows the prompt only once per failed resolution, because path is reset before the
        // dialog opens. The button only dismisses it.
        if (path == null) {
            path = "";
            try {
                Common.builder(this).setTitle(R.string.warm_prompt).setMessage("该照片已不存在，请重新选择。")
                        .setNegativeButton(R.string._ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            } catch (Exception e) {
                Logger.w(e);
            }
        }
    }

    /**
     * Time of the last accepted orientation reading, used to throttle onChanged.
     */
    private long lastTime = 0;
    /**
     * Compared against a millisecond difference, so 500 means at most one reading per half second.
     */
    int seconds = 500;
    /**
     * isRight and isLeft record which side of a sector's centre a recent reading fell on.
     * changeAnimation uses them to choose the direction of a 180-degree turn and clears the one it
     * used.
     */
    boolean isRight;
    boolean isLeft;

    /**
     * Current button orientation, one of 0, 90, -90 or 180. The icon setters and the animation end
     * listeners read it.
     */
    int lastOrientation = 0;

    /**
     * The first reading only records the time and proceeds. After that, readings within 500 ms of
     * the last accepted one are dropped.
     */
    @Override
    public void onChanged(int orientation) {
        int currentOrientation = 0;
        if (lastTime == 0) {
            lastTime = System.currentTimeMillis();
        } else {
            if ((System.currentTimeMillis() - lastTime) < seconds) {
                return;
            }
        }
        lastTime = System.currentTimeMillis();
        // Sectors are 331 to 29 giving 0, 241 to 299 giving 90, 61 to 119 giving -90, and 151 to
        // 209 giving 180. Readings in the gaps between them, such as 45 or exactly 300, return
        // without change, so the buttons stay put near sector edges. For example, 270 gives 90,
        // and 20 gives 0 with isRight set.
        if (orientation > 330 || orientation < 30) {
            currentOrientation = 0;
            if (orientation > 335 && orientation < 350) {
                isLeft = true;
                isRight = false;
            } else if (orientation > 10 && orientation < 25) {
                isLeft = false;
                isRight = true;
            }
        } else if (orientation > 240 && orientation < 300) {
            currentOrientation = 90;
            if (orientation > 245 && orientation < 260) {
                isLeft = true;
                isRight = false;
            } else if (orientation > 280 && orientation < 295) {
                isLeft = false;
                isRight = true;
            }
        } else if (orientation > 60 && orientation < 120) {
            currentOrientation = -90;
            if (orientation > 65 && orientation < 80) {
                isLeft = true;
                isRight = false;
            } else if (orientation > 100 && orientation < 115) {
                isLeft = false;
                isRight = true;
            }
        } else if (orientation > 150 && orientation < 210) {
            currentOrientation = 180;
            if (orientation > 155 && orientation < 170) {
                isLeft = true;
                isRight = false;
            } else if (orientation > 190 && orientation < 205) {
                isLeft = false;
                isRight = true;
            }
        } else {
            return;
        }
        Log.i("WGW", " isRight "+isRight+" isLeft "+isLeft);
        boolean isChange = false;
        // Animates only when the sector changes. lastOrientation is updated after the call, so the
        // end listeners read the new value when they run 500 ms later.
        if (lastOrientation != currentOrientation) {
            isChange = true;
        }
        if (isChange) {
            changeAnimation(lastOrientation, currentOrientation);
            lastOrientation = currentOrientation;
        }
    }

    /**
     * Recasts each change as a turn that starts at 0, since the buttons show pre-rotated images
     * once earlier animations clear. For example, 0 to 90 animates 0 to 90, and -90 to 180
     * (difference 270) animates 0 to -90. For 90 to -90 the side flags choose -180 or 180. With
     * neither flag set, the raw angles 90 to -90 are used.
     */
    private void changeAnimation(int lastOrientation, int currentOrientation) {
        if (currentOrientation - lastOrientation == 90) {
            lastOrientation = 0;
            currentOrientation = 90;
        } else if (currentOrientation - lastOrientation == -90) {
            lastOrientation = 0;
            currentOrientation = -90;
        } else if (currentOrientation - lastOrientation == 180 && isLeft) {
            lastOrientation = 0;
            currentOrientation = -180;
            isLeft = false;
        } else if (currentOrientation - lastOrientation == 180 && isRight) {
            lastOrientation = 0;
            currentOrientation = 180;
            isRight = false;
        } else if (currentOrientation - lastOrientation == -180 && isLeft) {
            lastOrientation = 0;
            currentOrientation = -180;
            isLeft = false;
        } else if (currentOrientation - lastOrientation == -180 && isRight) {
            lastOrientation = 0;
            currentOrientation = 180;
            isRight = false;
        } else if (currentOrientation - lastOrientation == 270) {
            lastOrientation = 0;
            currentOrientation = -90;
        } else if (currentOrientation - lastOrientation == -270) {
            lastOrientation = 0;
            currentOrientation = 90;
        }

        // Each button gets its own animation instance so each can carry its own end listener.
        Animation[] animation = new Animation[3];
        for (int i = 0; i < animation.length; i++) {
            animation[i] = getAnimation(lastOrientation, currentOrientation);
        }
        mTakePicture.startAnimation(animation[0]);
        mOpenGallery.startAnimation(animation[1]);
        mFlashLamp.startAnimation(animation[2]);

        // The listeners are attached after startAnimation. This still works because the end
        // callback comes only after the 500 ms duration.
        animation[0].setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setBack(TakePictureActivity.this.lastOrientation);
            }
        });
        animation[1].setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Re-reads the newest gallery image so the rotated copy reflects the current
                    // library. Any failure is ignored and leaves the animated view as it is.
                    Bitmap bitmap = getBitmap();
                    setOpenGalleryBack(TakePictureActivity.this.lastOrientation, bitmap);
                } catch (Exception e) {
                }
            }
        });
        animation[2].setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setFlashBac(TakePictureActivity.this.lastOrientation);
            }
        });
    }

    /**
     * Rotates about the view's centre for 500 ms. fillAfter keeps the final angle until a setter
     * calls clearAnimation and puts in a pre-rotated image.
     */
    private Animation getAnimation(int lastOrientation, int currentOrientation) {
        Animation rotaAnimation = new RotateAnimation(lastOrientation, currentOrientation, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotaAnimation.setDuration(500);
        rotaAnimation.setFillAfter(true);
        return rotaAnimation;
    }

    /**
     * Handler created with the activity, used for the 100 ms delayed icon swaps after each
     * animation ends.
     */
    Handler handler = new Handler();

    /**
     * Returns the newest gallery image within 400 dp bounds, or the default gallery drawable when
     * MediaStore has no image.
     */
    private Bitmap getBitmap() {
        Bitmap bitmap;
        ImageItem image = getLastImageIcon();
        if (image != null) {
            bitmap = BitmapTools.getBitmap(image.path, Common.dp2Px(getApplicationContext(), 400),
                    Common.dp2Px(getApplicationContext(), 400));
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_upload_diary_open_gallery);
        }
        return bitmap;
    }

    // 设置相册按钮背景旋转
    private void setOpenGalleryBack(final int orientation, final Bitmap bitmap) {
        // Rotates by the absolute orientation. The animation has already turned the old image by
        // the relative angle, so clearing it and showing this bitmap leaves the same visible
        // angle. For example, going from -90 to 0, the animation turns the -90 image by 90, and
        // the new bitmap is rotated 0.
        final Matrix matrix = new Matrix();
        matrix.setRotate(orientation);
        // 延时执行，等旋转动画结束后再替换图片
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // All four cases do the same work. An orientation outside them changes nothing and
                // leaves the animation applied.
                switch (orientation) {
                case 180:
                case -180:
                    mOpenGallery.clearAnimation();
                    Bitmap b180 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                            true);
                    mOpenGallery.setImageBitmap(b180);
                    break;

                case 0:
                    mOpenGallery.clearAnimation();
                    Bitmap b0 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                            true);
                    mOpenGallery.setImageBitmap(b0);
                    break;
                case 90:
                    mOpenGallery.clearAnimation();
                    Bitmap b90 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                            true);
                    mOpenGallery.setImageBitmap(b90);
                    break;
                case -90:
                    mOpenGallery.clearAnimation();
                    Bitmap b270 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                            true);
                    mOpenGallery.setImageBitmap(b270);
                    break;
                }
            }
        }, 100);

    }

    // 设置闪光灯按钮背景
    private void setFlashBac(final int orientation) {
        // Chooses the icon set from the camera's cached flash mode at the moment the animation
        // ends. Like setFlashMode(String), orientation 90 maps to the _270 drawables and -90 to
        // the _90 ones, with 180 and -180 sharing _180.
        String flashMode = mCameraParameters.getFlashMode();

        if (Camera.Parameters.FLASH_MODE_OFF.equalsIgnoreCase(flashMode)) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    switch (orientation) {
                    case 0:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_off);
                        break;
                    case -90:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_off_90);
                        break;
                    case 90:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_off_270);
                        break;
                    case 180:
                    case -180:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_off_180);
                        break;

                    }
                }

            }, 100);

        } else if (Camera.Parameters.FLASH_MODE_ON.equalsIgnoreCase(flashMode)
                || Camera.Parameters.FLASH_MODE_RED_EYE.equalsIgnoreCase(flashMode)
                || Camera.Parameters.FLASH_MODE_TORCH.equalsIgnoreCase(flashMode)) {

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    switch (orientation) {
                    case 0:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_on);
                        break;

                    case -90:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_on_90);
                        break;
                    case 90:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_on_270);
                        break;

                    case 180:
                    case -180:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_on_180);
                        break;

                    }
                }

            }, 100);

        } else if (Camera.Parameters.FLASH_MODE_AUTO.equalsIgnoreCase(flashMode)) {

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    switch (orientation) {
                    case 0:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_auto);
                        break;

                    case 90:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_auto_270);
                        break;

                    case -90:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_auto_90);
                        break;

                    case 180:
                    case -180:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_auto_180);
                        break;

                    }
                }

            }, 100);

        } else {
            // 不支持或未知的闪光灯模式显示为关闭
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    switch (orientation) {
                    case 0:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_off);
                        break;
                    case -90:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_off_90);
                        break;
                    case 90:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_off_270);
                        break;
                    case 180:
                    case -180:
                        mFlashLamp.clearAnimation();
                        mFlashLamp.setBackgroundResource(R.drawable.btn_upload_diary_camera_flash_lamp_off_180);
                        break;

                    }
                }

            }, 100);

        }

    }

    // 设置快门按钮旋转设置
    private void setBack(final int orientation) {
        // Swaps in the shutter drawable for the new orientation 100 ms after its animation ends.
        // An orientation outside the listed cases leaves the animation applied.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                switch (orientation) {
                case 0:
                    mTakePicture.clearAnimation();
                    mTakePicture.setBackgroundResource(R.drawable.btn_upload_diary_take_picture);
                    break;

                case -90:
                    mTakePicture.clearAnimation();
                    mTakePicture.setBackgroundResource(R.drawable.btn_upload_diary_take_picture_90);
                    break;

                case 90:
                    mTakePicture.clearAnimation();
                    mTakePicture.setBackgroundResource(R.drawable.btn_upload_diary_take_picture_270);
                    break;
                case 180:
                case -180:
                    mTakePicture.clearAnimation();
                    mTakePicture.setBackgroundResource(R.drawable.btn_upload_diary_take_picture_180);
                    break;
                }
            }
        }, 100);

    }
}
