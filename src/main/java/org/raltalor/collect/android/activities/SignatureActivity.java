/*
 * Lets the user draw a signature with a finger and saves it as a JPEG for the caller. onCreate
 * places a PadView that fills the signaturePadHolder frame and wires the Done button to
 * saveAndFinish. saveAndFinish reads the target file from the starting intent, compresses the
 * pad's bitmap into it and finishes with a result. PadView keeps its strokes in its own bitmap:
 * touch events draw segments onto a canvas over that bitmap, and onDraw copies the bitmap to the
 * screen.
 */
package org.raltalor.collect.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.IOException;

import org.raltalor.collect.android.R;

/**
 * The drawing pad of a signature question: touches draw lines on white. Done writes the drawing as
 * a JPEG to the file Uri given as MediaStore.EXTRA_OUTPUT and returns RESULT_OK; Back returns
 * RESULT_CANCELED.
 */
public class SignatureActivity extends Activity {

    private PadView mPadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_pad);

        mPadView = new PadView(this);
        ((FrameLayout) findViewById(R.id.signaturePadHolder)).addView(mPadView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        findViewById(R.id.signatureDoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndFinish();
            }
        });
    }

    private void saveAndFinish() {
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            // Only the Uri's path is used, so the caller must pass a file Uri; the file is
            // created, or overwritten if it exists.
            FileOutputStream out = new FileOutputStream(output.getPath());
            try {
                // Quality 100 is the highest JPEG quality; JPEG has no alpha, so the white fill
                // drawn under the strokes is what appears behind them.
                mPadView.getDrawing().compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                // Closed in finally so the stream is released even when compress throws; an
                // IOException from writing or closing leads to RESULT_CANCELED instead.
                out.close();
            }
            // The caller gets the same Uri back as the result intent's data.
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Draws the finger's lines into a bitmap of the view's size.
     */
    private static class PadView extends View {

        private final Paint mPaint = new Paint();
        private float mLastX;
        private float mLastY;
        private Bitmap mBitmap;
        private Canvas mCanvas;

        PadView(Context context) {
            super(context);
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            // The stroke is 4 dp wide, scaled to pixels by density: on a density 2 screen it is 8
            // px wide.
            mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
            mPaint.setAntiAlias(true);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A new bitmap is made on each size change and the old drawing is copied into its
            // top-left corner, so strokes survive a resize but parts beyond a smaller size are cut
            // off.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(bitmap);
            mCanvas.drawColor(Color.WHITE);
            if (mBitmap != null) {
                mCanvas.drawBitmap(mBitmap, 0, 0, null);
            }
            mBitmap = bitmap;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                // Down only records the start point below, so no line joins a new stroke to the
                // previous stroke's end.
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Each event draws a segment from the last point to the current one; round
                    // caps make consecutive segments join smoothly.
                    mCanvas.drawLine(mLastX, mLastY, event.getX(), event.getY(), mPaint);
                    break;
                default:
                    break;
            }
            mLastX = event.getX();
            mLastY = event.getY();
            invalidate();
            // Returning true claims the gesture, so MOVE and UP events keep arriving after DOWN.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }
        }

        /**
         * What was drawn, on white; a blank bitmap when the pad was never laid out.
         */
        Bitmap getDrawing() {
            if (mBitmap == null) {
                // Forces a bitmap of at least 1x1 px, since Bitmap.createBitmap rejects a zero
                // width or height.
                onSizeChanged(Math.max(getWidth(), 1), Math.max(getHeight(), 1), 0, 0);
            }
            return mBitmap;
        }
    }
}
