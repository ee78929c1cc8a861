/*
 * Extends the mapsforge MapView with click and long-press reporting, a limit on panning away from
 * the loaded map file's bounds, and a frame buffer whose translations run on a worker thread with
 * a timeout. The constructor uses reflection on MapView's private fields to install
 * UnlockableFrameBuffer, and onSizeChanged replaces both the frame buffer and the overlay
 * controller the same way. Touch handling shares state across events. ACTION_DOWN stores the pixel
 * point and its distance to the bounds centre and schedules the long-press callback. ACTION_MOVE
 * may cancel the press or swallow the move, and ACTION_UP reports a click if the press is still
 * active.
 */
package com.Melrario.view;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.Melrario.model.OverlayInterface;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mapsforge.android.maps.FrameBuffer;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.android.maps.overlay.OverlayController;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.map.reader.header.FileOpenResult;

public class CustomizedMapView extends MapView {

	public static final String TAG = CustomizedMapView.class.getSimpleName();
	/**
	 * Zoom applied when a newly opened map file doesn't contain the current centre.
	 */
	public static final byte DEFAULT_ZOON_LEVEL = 12;
	/**
	 * Distance in metres used by handleMoveOutOfBounds.
	 */
	private static final int OVERSCROLL_SENSITIVITY = 300;
	private static final int MOVE_SENSITIVITY = 15;

	/**
	 * Reflection handles to MapView internals. They are static, so each new instance's constructor
	 * sets them again.
	 */
	private static Field frameBufferField;
	private static Constructor<FrameBuffer> frameBufferConstructor;
	private static Field overlayControllerField;

	private BoundingBox mapBounds;
	private boolean mapViewStickyMode;
	private final int moveSensitivity;
	/**
	 * Metres from the touch-down point to the bounds centre. It is updated on ACTION_DOWN only
	 * while mapBounds is known.
	 */
	private float downDistance;

	private final Handler mHandler = new Handler();
	private boolean isMapDownPressed;
	/**
	 * Fires only if the press is still active, and clears the flag so the following ACTION_UP
	 * doesn't also report a click.
	 */
	private final Runnable mLongPressCallback = new Runnable() {
		@Override
		public void run() {
			if (isMapDownPressed) {
				isMapDownPressed = false;
				if (mClickListener != null) {
					mClickListener.onMapLongClicked(downClickCoordinates[0], downClickCoordinates[1]);
				}
			}
		}
	};
	/**
	 * Pixel x and y of the latest touch-down, passed to both listener callbacks.
	 */
	private int[] downClickCoordinates = new int[2];

	private OnMapClickListener mClickListener;

	public interface OnMapClickListener {

		void onMapClicked(int x, int y);

		void onMapLongClicked(int x, int y);
	}

	/**
	 * moveSensitivity scales MOVE_SENSITIVITY by screen density, so a density of 2.0 gives 30 px.
	 * If reflection fails the error is only printed and the view keeps the library's own frame
	 * buffer.
	 */
	public CustomizedMapView(final Context context) {
		super(context);
		this.moveSensitivity = (int) (MOVE_SENSITIVITY * context.getResources().getDisplayMetrics().density);
		try {
			frameBufferField = MapView.class.getDeclaredField("frameBuffer");
			frameBufferConstructor = FrameBuffer.class.getDeclaredConstructor(MapView.class);
			overlayControllerField = MapView.class.getDeclaredField("overlayController");
			frameBufferField.setAccessible(true);
			frameBufferConstructor.setAccessible(true);
			overlayControllerField.setAccessible(true);
			frameBufferField.set(this, new UnlockableFrameBuffer(this));

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		setDrawingCacheEnabled(true);
		super.onDraw(canvas);
	}

	@Override
	public FileOpenResult setMapFile(final File mapFile) {
		final FileOpenResult result = super.setMapFile(mapFile);
		if (FileOpenResult.SUCCESS.equals(result)) {
			mapBounds = getMapDatabase().getMapFileInfo().boundingBox;
			if (!mapBounds.contains(getMapViewPosition().getCenter())) {
				getMapViewPosition().setCenter(mapBounds.getCenterPoint());
				getMapViewPosition().setZoomLevel(DEFAULT_ZOON_LEVEL);
			}
		}
		return result;
	}

	@Override
	protected synchronized void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
		if ((frameBufferField != null) && (frameBufferConstructor != null)) {
			try {
				getOverlayController().interrupt();
				OverlayController newOverlayController = new OverlayController(this);
				newOverlayController.start();
				overlayControllerField.set(this, newOverlayController);
				
				final Object oldFrameBuffer = frameBufferField.get(this);
				UnlockableFrameBuffer mapViewFrameBuffer = new UnlockableFrameBuffer(this);
				frameBufferField.set(this, mapViewFrameBuffer);
				if (oldFrameBuffer instanceof UnlockableFrameBuffer) {
					((UnlockableFrameBuffer) oldFrameBuffer).mExecutor.shutdown();
				}

			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		super.onSizeChanged(width, height, oldWidth, oldHeight);
	}

	public void sortOverlays() {
		// Sorts into ascending z-order. Every overlay must implement OverlayInterface, or the cast
		// throws ClassCastException.
		Collections.sort(getOverlays(), new Comparator<Overlay>() {
			@Override
			public int compare(final Overlay lhs, final Overlay rhs) {
				return ((OverlayInterface) lhs).getZOrder() - ((OverlayInterface) rhs).getZOrder();
			}
		});
	}

	/**
	 * Location.distanceBetween writes the distance in metres into results[0]. The other slots hold
	 * bearings and aren't used.
	 */
	private float computeDistanceBetween(final GeoPoint start, final GeoPoint end) {
		final float[] results = new float[3];
		Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, results);
		return results[0];
	}
	
	public BoundingBox getMapBounds() {
		return mapBounds;
	}

	/**
	 * Returns true, which swallows the move, only when bounds are known, the map centre is already
	 * outside them, the finger point is outside too, and the finger has moved less than 300 m
	 * farther from the bounds centre than at touch-down. With downDistance 5000, a point 5200 m
	 * away is swallowed and one 5400 m away passes.
	 */
	private boolean handleMoveOutOfBounds(final MotionEvent event) {
		if (mapBounds != null && !mapBounds.contains(getMapViewPosition().getCenter())) {
			final GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			if (!mapBounds.contains(point)) {
				final GeoPoint moveLocation = getProjection().fromPixels((int) event.getX(), (int) event.getY());
				float newDistance = computeDistanceBetween(moveLocation, mapBounds.getCenterPoint());
				if(newDistance - downDistance < OVERSCROLL_SENSITIVITY) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean handled = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (isMapDownPressed && (mClickListener != null)) {
				mClickListener.onMapClicked(downClickCoordinates[0], downClickCoordinates[1]);
			}
			setMapDownPressed(false);
			break;
		case MotionEvent.ACTION_DOWN:
			if (mapBounds != null) {
				final GeoPoint downLocation = getProjection().fromPixels((int) event.getX(), (int) event.getY());
				downDistance = computeDistanceBetween(downLocation, mapBounds.getCenterPoint());
			}
			downClickCoordinates[0] = (int) event.getX();
			downClickCoordinates[1] = (int) event.getY();
			isMapDownPressed = true;
			// A pending callback from an earlier press is removed first. Up, move and other actions
			// clear isMapDownPressed, so a late callback does nothing.
			mHandler.removeCallbacks(mLongPressCallback);
			mHandler.postDelayed(mLongPressCallback, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!handleMoveOutOfBounds(event)) {
				float dx = downClickCoordinates[0];
				float dy = downClickCoordinates[1];
				// Moving past 15 dp from the touch-down point cancels the pending click or long
				// press and leaves sticky mode.
				boolean checkMove = (Math.abs(dx - event.getX()) > moveSensitivity) || (Math.abs(dy - event.getY()) > moveSensitivity);
				if (checkMove) {
					setMapDownPressed(false);
					setStickyMode(false);
				}
			} else {
				return handled;
			}
			break;
		default:
			setMapDownPressed(false);

		}
		handled = super.onTouchEvent(event);
		return handled;
	}
	
	public boolean isStickyMode() {
		return mapViewStickyMode;
	}

	public void setStickyMode(final boolean mapViewStickyMode) {
		this.mapViewStickyMode = mapViewStickyMode;
	}
	
	public boolean isMapDownPressed() {
		return isMapDownPressed;
	}

	private void setMapDownPressed(final boolean isMapDownPressed) {
		this.isMapDownPressed = isMapDownPressed;
	}
	
	public OnMapClickListener getMapClickListener() {
		return mClickListener;
	}

	public void setMapClickListener(final OnMapClickListener mClickListener) {
		this.mClickListener = mClickListener;
	}

	public int getMoveSensitivity() {
		return moveSensitivity;
	}
	
	static class UnlockableFrameBuffer extends FrameBuffer {
		
		private static final int HANG_TIMEOUT = 3000;

		private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
		
		UnlockableFrameBuffer(final MapView mapView) {
			super(mapView);
		}

		/**
		 * Calls the inherited translation directly, so the worker doesn't re-enter the override
		 * and submit again.
		 */
		private void executeMatrixPostTranslate(final float dx, final float dy) {
			super.matrixPostTranslate(dx, dy);
		}
		
		@Override
		public void matrixPostTranslate(final float dx, final float dy) {
			Runnable task = new Runnable() {
				@Override public void run() {
					executeMatrixPostTranslate(dx, dy);
				}
			};
			Future<?> result = mExecutor.submit(task);
			try {
				result.get(HANG_TIMEOUT, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Log.e("PersonalGuide", String.format("matrixPostTranslate(%s, %s) execution interrupted", dx, dy));
			} catch (ExecutionException e) {
				Log.e("PersonalGuide", String.format("matrixPostTranslate(%s, %s) execution exception", dx, dy));
			} catch (TimeoutException e) {
				Log.e("PersonalGuide", String.format("matrixPostTranslate(%s, %s) hang detected", dx, dy));
			}
		}
	}
}
