/*
 * Shows an animated GIF by decoding the whole stream up front with GifDecoder and then cycling its
 * frames on a background thread. That thread sets currentBitmap and posts frameUpdater to a
 * Handler, which sets the image on the thread that created the view. The running flag is cleared
 * on detach and ends the cycle after the current pass.
 */
package com.belrarex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class GifImageView extends ImageView {

	private GifDecoder decoder;
	private Bitmap currentBitmap;
	private volatile boolean running = false;

	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifImageView(Context context, InputStream inputStream) {
		super(context);
		startAnimation(inputStream);
	}

	/**
	 * Decoding runs on the caller's thread before the frame thread starts. With a loop count of 0,
	 * passes repeat until detach; otherwise the counter allows ntimes + 1 passes, so a count of 1
	 * gives two.
	 */
	protected void startAnimation(InputStream inputStream) {
		decoder = new GifDecoder();
		decoder.read(inputStream);

		running = true;

		new Thread(new Runnable() {
			public void run() {
				int n = decoder.getFrameCount();
				int ntimes = decoder.getLoopCount();
				int repetitionCounter = 0;

				do {
					for (int i = 0; i < n; i++) {
						currentBitmap = decoder.getFrame(i);

						int delay = decoder.getDelay(i);

						handler.post(frameUpdater);

						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (ntimes != 0) {
						repetitionCounter++;
					}

				} while (running && ((repetitionCounter <= ntimes)));
			}
		}).start();
	}

	// Ends the frame thread once the view leaves its window (the overlay is removed).
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		running = false;
	}

	/**
	 * Field initialisers run before constructor bodies, so the handler already exists when the
	 * stream constructor calls startAnimation(); it binds to the constructing thread's looper.
	 */
	final Handler handler = new Handler();

	final Runnable frameUpdater = new Runnable() {
		public void run() {
			if (currentBitmap != null && !currentBitmap.isRecycled()) {
				setImageBitmap(currentBitmap);
			}
		}
	};
}
