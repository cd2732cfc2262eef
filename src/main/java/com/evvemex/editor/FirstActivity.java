package com.evvemex.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.belnenex.face.swap.gallery.GalleryBitmapUtils;
import com.codelib.CGGallery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manual face swap: picks a photo, lets the user place one face marker on each of two faces
 * (drag to move, two fingers to scale and rotate) and swaps the two faces. Save leaves the result
 * in fetchedImage for the option screen; back leaves fetchedImage null.
 */
public class FirstActivity extends Activity implements View.OnClickListener {

    private static final int PICK_PHOTO = 301;

    /** The working photo, fitted to the screen width; the result once the editor is saved. */
    public static Bitmap fetchedImage;

    final List<Face> faces = new ArrayList<>();
    Bitmap mask;
    EditorView editorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_activity);
        for (int id : new int[]{R.id.editor_back, R.id.editor_text, R.id.editor_swap, R.id.editor_save})
            findViewById(id).setOnClickListener(this);
        editorView = new EditorView(this);
        ((FrameLayout) findViewById(R.id.editor_frame)).addView(editorView);
        mask = faceMask();
        fetchedImage = null;
        CGGallery.init(this).setTitle(getString(R.string.editor_pick)).enableCameraOption(true)
                .startForResult(PICK_PHOTO);
    }

    /** A face-shaped oval, opaque inside with a soft edge. */
    private static Bitmap faceMask() {
        Bitmap m = Bitmap.createBitmap(120, 150, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        new Canvas(m).drawOval(new RectF(12, 12, 108, 138), p);
        return m;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PHOTO) return;
        Bitmap photo = null;
        if (resultCode == RESULT_OK && data != null) {
            String[] paths = data.getStringArrayExtra("data");
            boolean[] idValue = data.getBooleanArrayExtra("idValue");
            Uri uri = idValue[0] ? Uri.parse(paths[0]) : Uri.fromFile(new File(paths[0]));
            photo = GalleryBitmapUtils.getPhoto(this, uri, getResources().getDisplayMetrics().widthPixels);
            if (photo == null) Toast.makeText(this, R.string.editor_load_failed, Toast.LENGTH_SHORT).show();
        }
        if (photo == null) {
            finish();
            return;
        }
        fetchedImage = photo.copy(Bitmap.Config.ARGB_8888, true);
        FaceSwapScreen.orgBitmap = photo.copy(Bitmap.Config.ARGB_8888, true);
        // Two markers a quarter of the photo wide, side by side, for the user to move onto faces.
        float w = photo.getWidth(), h = photo.getHeight(), scale = w / 4 / mask.getWidth();
        faces.clear();
        faces.add(new Face(w / 3, h / 2, scale));
        faces.add(new Face(w * 2 / 3, h / 2, scale));
        editorView.invalidate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TextActivity may have replaced fetchedImage.
        editorView.invalidate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editor_back:
                onBackPressed();
                break;
            case R.id.editor_text:
                if (fetchedImage != null) startActivity(new Intent(this, TextActivity.class));
                break;
            case R.id.editor_swap:
                if (fetchedImage != null) swapFaces();
                break;
            case R.id.editor_save:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        fetchedImage = null;
        FaceSwapScreen.orgBitmap = null;
        super.onBackPressed();
    }

    /**
     * Cuts both faces out of the unswapped photo and draws each, with the mask's soft edge, at the
     * other face's place, angle and scale.
     */
    void swapFaces() {
        CloningHandler cloning = new CloningHandler();
        cloning.orgBitmap = FaceSwapScreen.orgBitmap;
        cloning.mask = mask;
        cloning.faces = faces;
        cloning.runCropMethdod();
        for (int i = 0; i < 2; i++) cloning.setResultBitmap(cloning.cropBitmapsList.get(1 - i), i);

        Bitmap result = FaceSwapScreen.orgBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < 2; i++) {
            Face to = faces.get(i), from = faces.get(1 - i);
            // A marker shrunk to nothing gives no crop, and its face stays as it is.
            if (to.faceBitmap == null) continue;
            // The crop is centred on its own face and turned and scaled by it: undo that, then
            // apply the target face's.
            Matrix m = new Matrix();
            m.postTranslate(-to.faceBitmap.getWidth() / 2f, -to.faceBitmap.getHeight() / 2f);
            m.postRotate(-from.angle);
            m.postScale(to.scaleFactorX / from.scaleFactorX, to.scaleFactorY / from.scaleFactorY);
            m.postRotate(to.angle);
            m.postTranslate(to.coordx, to.coordy);
            canvas.drawBitmap(to.faceBitmap, m, paint);
        }
        fetchedImage = result;
        editorView.invalidate();
    }

    /** Shows fetchedImage fitted into the view with the face markers over it. */
    class EditorView extends View {

        private final Paint markerPaint = new Paint(), activePaint = new Paint();
        private Face active;
        private float lastX, lastY, startSpacing, startAngle, startScale, startFaceAngle;
        private int lastId;

        EditorView(Context context) {
            super(context);
            markerPaint.setColorFilter(new PorterDuffColorFilter(0x6000ff00, PorterDuff.Mode.SRC_IN));
            activePaint.setColorFilter(new PorterDuffColorFilter(0x60ffff00, PorterDuff.Mode.SRC_IN));
        }

        private float fit() {
            return Math.min(getWidth() / (float) fetchedImage.getWidth(),
                    getHeight() / (float) fetchedImage.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (fetchedImage == null) return;
            canvas.scale(fit(), fit());
            canvas.drawBitmap(fetchedImage, 0, 0, null);
            // The marker is the mask as CloningHandler places it.
            for (Face f : faces) {
                canvas.save();
                canvas.rotate(f.angle, f.coordx, f.coordy);
                canvas.scale(f.scaleFactorX, f.scaleFactorY, f.coordx, f.coordy);
                canvas.drawBitmap(mask, f.coordx - mask.getWidth() / 2f, f.coordy - mask.getHeight() / 2f,
                        f == active ? activePaint : markerPaint);
                canvas.restore();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (fetchedImage == null || faces.isEmpty()) return false;
            float x = e.getX() / fit(), y = e.getY() / fit();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    active = faces.get(0);
                    for (Face f : faces)
                        if (Math.hypot(f.coordx - x, f.coordy - y) < Math.hypot(active.coordx - x, active.coordy - y))
                            active = f;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    startSpacing = spacing(e);
                    startAngle = angle(e);
                    startScale = active.scaleFactorX;
                    startFaceAngle = active.angle;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (e.getPointerCount() > 1) {
                        active.scaleFactorX = active.scaleFactorY = startScale * spacing(e) / startSpacing;
                        active.angle = startFaceAngle + angle(e) - startAngle;
                    } else if (e.getPointerId(0) == lastId) {
                        // The centre stays on the photo, so each crop holds part of it.
                        active.coordx = Math.max(0, Math.min(fetchedImage.getWidth() - 1, active.coordx + x - lastX));
                        active.coordy = Math.max(0, Math.min(fetchedImage.getHeight() - 1, active.coordy + y - lastY));
                    }
                    break;
            }
            lastId = e.getPointerId(0);
            lastX = x;
            lastY = y;
            invalidate();
            return true;
        }

        private float spacing(MotionEvent e) {
            return (float) Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0));
        }

        private float angle(MotionEvent e) {
            return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
        }
    }
}
