/*
 * Crop screen. onCreate reads the image path and aspect ratio from the intent, decodes a
 * downsampled bitmap and passes it to CropView, which places a centred frame. The rotate buttons
 * replace the bitmap with a turned copy and reset the frame. save cuts the bitmap at the frame and
 * writes it as JPEG over the same path. CropView keeps the frame in bitmap pixels and maps it
 * through the image matrix, both to draw it and to turn finger moves into frame moves.
 */
package com.jalribex.lib_project.image_process;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalribex.lib_project.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Crop screen. Extras in: "image-path" (the file, also where the result goes), "aspectX"/"aspectY".
 * Save returns RESULT_OK with "image-path"; discard returns RESULT_CANCELED.
 */
public class CropImage extends AppCompatActivity {

    /**
     * The same key names the input file and the result extra.
     */
    public static final String IMAGE_PATH = "image-path";
    private static final int MAX_SIDE = 2048;

    private String imagePath;
    private int aspectX;
    private int aspectY;
    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropimage);
        cropView = (CropView) findViewById(R.id.image);

        Intent intent = getIntent();
        imagePath = intent.getStringExtra(IMAGE_PATH);
        // 0 in either value means no fixed aspect, so the frame covers the whole image.
        aspectX = intent.getIntExtra("aspectX", 0);
        aspectY = intent.getIntExtra("aspectY", 0);
        // The bitmap is null when the path extra is missing or the file can't be decoded; the
        // screen then cancels at once.
        bitmap = imagePath == null ? null : decode(imagePath);
        if (bitmap == null) {
            Toast.makeText(this, R.string.no_storage_card, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropView.setBitmap(bitmap, aspectX, aspectY);

        findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.rotateLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate(-90);
            }
        });
        findViewById(R.id.rotateRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate(90);
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /** Decodes the file, halving its size until no side exceeds MAX_SIDE. */
    private static Bitmap decode(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // In the first pass only outWidth and outHeight are filled in, and no pixels are
        // allocated.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // Both sizes stay non-positive when the file is missing or is not an image.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // The sample size doubles until both sides fit. Example: 5000×3000 gives 1, then 2 (2500
        // is still over 2048), then 4 (1250×750), so the sample size is 4.
        while (opts.outWidth / sample > MAX_SIDE || opts.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        // Fresh options reset inJustDecodeBounds, so this pass decodes the pixels.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    private void rotate(int degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // A ±90° turn swaps width and height; the true argument smooths the copy.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        // The frame is rebuilt for the new shape, so any earlier dragging is lost.
        cropView.setBitmap(bitmap, aspectX, aspectY);
    }

    private void save() {
        Rect r = cropView.getCropRect();
        // getCropRect always returns a rectangle inside the bitmap, so this createBitmap call gets
        // valid bounds.
        Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        OutputStream out = null;
        try {
            // The source file is overwritten, and it is always in JPEG format whatever its name
            // says.
            out = new FileOutputStream(imagePath);
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                // An encoder failure is turned into an IOException so it takes the same toast path
                // as a write error.
                throw new IOException("JPEG encoding failed");
            }
        } catch (IOException e) {
            // The activity stays open and sets no result, so the user can try again.
            Toast.makeText(this, R.string.not_enough_space, Toast.LENGTH_LONG).show();
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        Intent result = new Intent();
        result.putExtra(IMAGE_PATH, imagePath);
        setResult(RESULT_OK, result);
        finish();
    }

    /** Shows the bitmap with a crop frame of the given aspect that the user can drag. */
    public static class CropView extends ImageView {

        /**
         * shade darkens the area outside the frame; frame draws a 3 px white outline.
         */
        private final Paint shade = new Paint();
        private final Paint frame = new Paint();
        /** The frame in bitmap pixels. */
        private final RectF crop = new RectF();
        /**
         * The last touch point in view pixels; each move is measured from it and then it is
         * updated.
         */
        private float lastX;
        private float lastY;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // FIT_CENTER makes the image matrix a uniform scale plus a translation, which toView
            // and the inverse mapping depend on.
            setScaleType(ScaleType.FIT_CENTER);
            shade.setColor(0x99000000);
            frame.setColor(Color.WHITE);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(3f);
        }

        /** Shows the bitmap with the largest centred frame of aspectX:aspectY (whole image when unset). */
        public void setBitmap(Bitmap bm, int aspectX, int aspectY) {
            setImageBitmap(bm);
            float w = bm.getWidth();
            float h = bm.getHeight();
            // Example: 4000×3000 with aspect 1:1. 4000·1 > 3000·1, so w becomes 3000 and the frame
            // is 3000×3000 at left 500, top 0.
            if (aspectX > 0 && aspectY > 0) {
                // Cross-multiplying compares the two ratios without division: a wider image
                // shrinks the width, otherwise the height shrinks.
                if (w * aspectY > h * aspectX) {
                    w = h * aspectX / aspectY;
                } else {
                    h = w * aspectY / aspectX;
                }
            }
            float left = (bm.getWidth() - w) / 2f;
            float top = (bm.getHeight() - h) / 2f;
            crop.set(left, top, left + w, top + h);
            invalidate();
        }

        /** The frame in bitmap pixels, inside the bitmap. */
        public Rect getCropRect() {
            // Rounding can push an edge up to half a pixel past the bitmap; intersect clips it
            // back. If the result would be empty, the whole bitmap is used instead.
            Rect r = new Rect(Math.round(crop.left), Math.round(crop.top), Math.round(crop.right),
                    Math.round(crop.bottom));
            // setImageBitmap wraps the bitmap in a BitmapDrawable, so this cast gets back the
            // bitmap being shown.
            Bitmap bm = ((android.graphics.drawable.BitmapDrawable) getDrawable()).getBitmap();
            r.intersect(0, 0, bm.getWidth(), bm.getHeight());
            if (r.width() < 1 || r.height() < 1) {
                r.set(0, 0, bm.getWidth(), bm.getHeight());
            }
            return r;
        }

        private Matrix toView() {
            // The image matrix maps bitmap pixels into the content area; adding the padding gives
            // view coordinates.
            Matrix m = new Matrix(getImageMatrix());
            m.postTranslate(getPaddingLeft(), getPaddingTop());
            return m;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getDrawable() == null) {
                return;
            }
            RectF r = new RectF();
            // The frame is converted from bitmap pixels to view pixels before drawing.
            toView().mapRect(r, crop);
            Path outside = new Path();
            // With EVEN_ODD, the area inside both rectangles is left unfilled, so only the part
            // outside the frame is shaded.
            outside.setFillType(Path.FillType.EVEN_ODD);
            outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            outside.addRect(r, Path.Direction.CW);
            canvas.drawPath(outside, shade);
            canvas.drawRect(r, frame);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (getDrawable() == null) {
                return false;
            }
            // For a second finger, getAction() includes pointer-index bits, so those events fall
            // to default and are consumed without moving the frame.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    // Returning true on ACTION_DOWN is needed for the view to receive the
                    // following MOVE events.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float[] d = {event.getX() - lastX, event.getY() - lastY};
                    lastX = event.getX();
                    lastY = event.getY();
                    Matrix inverse = new Matrix();
                    toView().invert(inverse);
                    // mapVectors applies only the scale, not the translation, so a drag in view
                    // pixels becomes a move in bitmap pixels. Example: with the image shown at
                    // half size, a 10 px drag moves the frame 20 px.
                    inverse.mapVectors(d);
                    moveFrame(d[0], d[1]);
                    return true;
                default:
                    return true;
            }
        }

        /** Moves the frame by (dx, dy) bitmap pixels, keeping it inside the bitmap. */
        private void moveFrame(float dx, float dy) {
            Bitmap bm = ((android.graphics.drawable.BitmapDrawable) getDrawable()).getBitmap();
            // The move is clamped to [-left, width-right]. Example: left 100, right 3900 on a
            // 4000-wide bitmap allows dx from -100 to 100, so the frame never leaves the bitmap.
            dx = Math.max(-crop.left, Math.min(dx, bm.getWidth() - crop.right));
            dy = Math.max(-crop.top, Math.min(dy, bm.getHeight() - crop.bottom));
            crop.offset(dx, dy);
            invalidate();
        }
    }
}
