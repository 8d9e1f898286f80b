/*
 * Shows live frames from a Seek thermal device in place of the phone camera preview, and lets the
 * existing zoom, pan and record controls drive whichever view is active. onStart initializes
 * Seekware and requests permission for the first device found. When permission is granted the
 * device is opened, and onDeviceOpened allocates the frame buffers and bitmap, applies the colour
 * map and unit, and switches to THERMAL. Each onNewFrameAvailable fills the buffers on the
 * callback thread, then posts a UI task that shows the centre temperature and draws the cropped
 * bitmap, also into the recorder surface while recording. TransformationHelper keeps zoom and pan
 * and computes that crop; ThermalCameraController exposes it as the CameraInterface that
 * switchToMode hands to every holder in THERMAL mode.
 */
package com.melnetor.inteliscope.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melnetor.inteliscope.CameraManager;
import com.melnetor.inteliscope.InteliscopeApplication;
import com.melnetor.inteliscope.MainActivity;
import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.RecorderState;
import com.melnetor.inteliscope.controllers.CameraInterface;
import com.melnetor.inteliscope.controllers.MetaDataController;
import com.melnetor.inteliscope.flash.FlashMode;
import com.melnetor.inteliscope.network.remote.data.BumperType;
import com.melnetor.inteliscope.util.CameraControllerHolder;
import com.melnetor.inteliscope.util.DataBaseAdapter;
import com.melnetor.inteliscope.util.DialogsHelper;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.util.Size;
import com.melnetor.inteliscope.util.SurfaceRecorder;
import com.seek.swCore.Seekware;
import com.seek.swCore.SeekwareDevice;
import com.seek.swCore.SeekwareException;
import com.seek.swCore.SeekwareLut;
import com.seek.swCore.SeekwareResult;
import com.seek.swCore.swAppClient;
import com.tyriansystems.Seekware.SeekwareNativeLib;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements swAppClient, so the device lifecycle and frame callbacks below are delivered to this
 * fragment.
 */
public class ThermalCameraFragment extends Fragment implements swAppClient {

	private SurfaceView mSurfaceView;
	/**
	 * Must be set through setDistanceAndCameraController before switchToMode runs, because
	 * switchToMode iterates over it.
	 */
	private CameraControllerHolder[] mCameraContollerHolders;
	private CameraInterface cameraInterface;
	/**
	 * Handed to every holder in THERMAL mode, so their zoom and pan calls reach
	 * mTransformationHelper instead of the phone camera.
	 */
	private CameraInterface selfCameraInterface = new ThermalCameraController();
	private TransformationHelper mTransformationHelper = new TransformationHelper();
	private Context mAppContext;
	private ToggleButton mToggle;
	/**
	 * Staging bitmap sized to the device frame (cols x rows), created in onDeviceOpened; the frame
	 * task reads its size to find the centre pixel.
	 */
	private Bitmap bmp;
	/**
	 * Replaced in onDeviceOpened by a one-decimal pattern followed by the unit title.
	 */
	private String mFormat = "%f";
	/**
	 * Receives the display image and doubles as the lock shared by the device callback and the UI
	 * task, so a new frame is not written while the bitmap copies the previous one.
	 */
	private ByteBuffer myColorBuffer;
	/**
	 * Per-pixel temperatures in Celsius, because the device unit is set to Celsius in
	 * onDeviceOpened.
	 */
	private FloatBuffer myThemalBuffer;
	private TextView mColor;
	/**
	 * Device in use; stays null until one is found and is cleared when that device is removed.
	 */
	private Seekware.psw myDevHandle;
	private SurfaceRecorder mRecoder;
	/**
	 * Input surface of mRecoder, fetched after each startRecording and drawn into only while
	 * mRecordingStarted is true.
	 */
	private Surface mSurface;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for string lookups and returned to Seekware through getApplicationContext.
		mAppContext = getActivity().getApplicationContext();
	}

	/**
	 * The front-camera controller given here is the one installed in the holders in CAMERA and
	 * ONLY_CAMERA modes.
	 */
	public void setDistanceAndCameraController(@NonNull CameraControllerHolder[] controllerHolder, CameraInterface cameraInterfaceFront) {
		mCameraContollerHolders = controllerHolder;
		cameraInterface = cameraInterfaceFront;
	}

	public CameraInterface getCameraController() {
		return selfCameraInterface;
	}

	/**
	 * ONLY_CAMERA means no thermal device is open; CAMERA means a device is open but the phone
	 * view is shown; THERMAL shows the thermal surface.
	 */
	enum Mode {
		ONLY_CAMERA,
		CAMERA,
		THERMAL,
	}

	/**
	 * Remains ONLY_CAMERA until a device opens successfully, and returns to it when the device is
	 * removed or fails to open.
	 */
	Mode mCurrentMode = Mode.ONLY_CAMERA;

	/**
	 * Shows the thermal surface and temperature label only in THERMAL, swaps each holder's
	 * controller and calls updateZoom so the holder picks up the new controller's zoom. Device
	 * callbacks reach it through runOnUiThread because it touches views.
	 */
	private synchronized void switchToMode(final Mode newMode) {
		mSurfaceView.setVisibility(newMode == Mode.THERMAL ? View.VISIBLE : View.INVISIBLE);
		mColor.setVisibility(newMode == Mode.THERMAL ? View.VISIBLE : View.INVISIBLE);
		for (CameraControllerHolder controller : mCameraContollerHolders) {
			CameraInterface appropriateCameraInterface = newMode == Mode.THERMAL ?
					selfCameraInterface : cameraInterface;
			controller.setCameraController(appropriateCameraInterface);
			controller.updateZoom();
		}
		mCurrentMode = newMode;
		// The toggle may not have been set yet; when it has, its checked state is kept in step
		// with the mode.
		if (mToggle != null) {
			mToggle.setChecked(mCurrentMode == Mode.THERMAL);
		}
	}

	public void setToggler(ToggleButton mToggle) {
		this.mToggle = mToggle;
	}

	/**
	 * In ONLY_CAMERA it shows the no-device dialog and unchecks the toggle, which must already be
	 * set; neither branch below matches, so the mode stays put. Otherwise it flips between CAMERA
	 * and THERMAL.
	 */
	public void toggleMode() {
		if (mCurrentMode == Mode.ONLY_CAMERA) {
			DialogsHelper.showNoThermalDeviceDialog(getActivity());
			mToggle.setChecked(false);
		}
		if (mCurrentMode == Mode.CAMERA) {
			switchToMode(Mode.THERMAL);
		} else if (mCurrentMode == Mode.THERMAL) {
			switchToMode(Mode.CAMERA);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Context context = getActivity();
		LayoutInflater li = LayoutInflater.from(context);
		View inflate = li.inflate(R.layout.fragment_thermal_camera, container, false);

		mSurfaceView = (SurfaceView) inflate.findViewById(R.id.thermal_cam_surface);
		// No view size is known yet, so this only publishes the current zoom to the metadata and
		// leaves the crop rect empty.
		mTransformationHelper.apply();
		mRecoder = new SurfaceRecorder();
		mColor = (TextView) inflate.findViewById(R.id.txt_color);
		return inflate;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The view may not be laid out yet, giving width 0; apply then skips the rect, and
		// onNewFrameAvailable sets the size again on every frame.
		mTransformationHelper.setViewSize(new Size(mSurfaceView.getWidth(), mSurfaceView.getHeight()));
		if (myDevHandle != null) {
			try {
				// Reopens a previously found device only when its status is READY; any failure is
				// just logged.
				if (Seekware.swGetDeviceStatus(myDevHandle).equals(SeekwareDevice.DEVICE_STATUS.READY))
					Seekware.swOpen(myDevHandle);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (SeekwareException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Initialize and connect device on attatch
		Seekware.InitializeSeekware(this);
		connectOnAttach();

	}

	/**
	 * Takes only the first device found, stores its handle and requests permission, which is
	 * answered in onDevicePermissionGranted. With no device the handle is left as it was, and
	 * argument or state errors are ignored.
	 */
	private void connectOnAttach() {
		ArrayList<Seekware.psw> devs = new ArrayList<>();
		try {
			Seekware.swFind(devs);
			if (devs.size() > 0) {
				myDevHandle = devs.get(0);
				Seekware.swRequestPermission(myDevHandle);
			}
		} catch (IllegalArgumentException | IllegalStateException e1) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends a thermal recording when the fragment leaves the foreground so the recorder is not
		// left running.
		if (mRecordingStarted) stopRecording();
	}


	@Override
	public void onStop() {
		super.onStop();
		// close device on detatch
		if (myDevHandle != null) {
			try {
				Seekware.swClose(myDevHandle);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (SeekwareException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Context getApplicationContext() {
		return mAppContext;
	}

	@Override
	public void onDeviceAttached(Seekware.psw dev) {
		// A newly plugged device goes through the same find-and-permission path as onStart.
		connectOnAttach();
	}

	/**
	 * Posts to the UI thread so device callbacks on other threads can show toasts; does nothing
	 * once the fragment has no activity.
	 */
	private void toast(final String str) {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override public void run() {
					Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onDeviceOpened(Seekware.psw dev, SeekwareResult status) {
		// Success prepares buffers and settings; a re-attach request or any other result falls
		// back to ONLY_CAMERA with a toast.
		switch (status) {
			case SeekwareResultSuccess:
				toast(mAppContext.getString(R.string.toast_device_imaging_ok));
				// create buffer when device is opened
				this.myDevHandle = dev;
				// Frame format of the display image; both buffers are sized to its total byte
				// count.
				SeekwareNativeLib.frameFormat ff = myDevHandle.getFrameFormat(Seekware.sw_image_type.SW_DISPLAY);
				// create the byte buffer in which to keep the color data coming
				// from
				// the hardware
				this.myColorBuffer = ByteBuffer.allocate(ff.getTotalFrameSizeInBytes());
				this.myThemalBuffer = ByteBuffer.allocate(ff.getTotalFrameSizeInBytes()).asFloatBuffer();
				// create the staging bitmap
				this.bmp = Bitmap.createBitmap(ff.getCols(), ff.getRows(), Bitmap.Config.ARGB_8888);
				// The crop rect is computed in bitmap pixel coordinates, so the helper needs the
				// frame size.
				mTransformationHelper.setWidthHeight(bmp.getWidth(), bmp.getHeight());
				// Default RedHot here
				if (Preferences.getValue(Preferences.KEY_LUT_MODE) != -1) {
					// The preference stores an ordinal into SeekwareLut.values(), with -1 meaning
					// none saved; the chosen map's name is also written to the metadata.
					Seekware.swSetColorLUT(dev, SeekwareLut.values()[Preferences.getValue(Preferences.KEY_LUT_MODE)]);
					MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.THERMAL_MODE, SeekwareLut.values()[Preferences.getValue(Preferences.KEY_LUT_MODE)].toString());
				} else {
					Seekware.swSetColorLUT(dev, SeekwareLut.LUT_REDHOT);
					MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.THERMAL_MODE, SeekwareLut.LUT_REDHOT.toString());
				}
				// KEY_UNIT 0 is Fahrenheit, 1 Celsius and 2 Kelvin; for example 25 °C shows as 77
				// °F or 298.15 K. Any other value keeps the previous currentCalc.
				switch (Preferences.getValue(Preferences.KEY_UNIT)) {
					case 1:
						currentCalc = new CalcUnits() {
							@Override
							public float calc(float inputCelsius) {
								return inputCelsius;
							}
						};
						MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.TEMP_UNIT, Seekware.sw_temp_unit.SW_TEMP_C.toString());
						break;
					case 0:
						currentCalc = new CalcUnits() {
							@Override
							public float calc(float inputCelsius) {
								return 1.8f * inputCelsius + 32f;
							}
						};
						MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.TEMP_UNIT, Seekware.sw_temp_unit.SW_TEMP_F.toString());
						break;
					case 2:
						currentCalc = new CalcUnits() {
							@Override
							public float calc(float inputCelsius) {
								return inputCelsius + 273.15f;
							}
						};
						MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.TEMP_UNIT, Seekware.sw_temp_unit.SW_TEMP_K.toString());
						break;
				}
				// The device always reports Celsius and conversion happens in currentCalc, so the
				// thermal buffer holds Celsius whatever the preference.
				Seekware.swSetTemperatureUnit(dev, Seekware.sw_temp_unit.SW_TEMP_C);
				// KEY_UNIT also indexes units_title, so the label reads the value with one decimal
				// followed by that title.
				mFormat = "%.1f " + mAppContext.getResources().getStringArray(R.array.units_title)[Preferences.getValue(Preferences.KEY_UNIT)];
				// switch to the thermal view once the device is ready
				if (mCurrentMode == Mode.ONLY_CAMERA) {
					final Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override public void run() {
								if (activity instanceof RecorderState) {
									if (!((RecorderState) activity).isRecording()) { // if don't recording, permit enable thermal view.
										switchToMode(Mode.THERMAL);
									}
								} else {
									switchToMode(Mode.THERMAL);
								}
							}
						});
					}
				}
				break;
			// The device needs replugging, so the view falls back to the phone camera only.
			case SeekwareResultReAttatchNeeded:
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							switchToMode(Mode.ONLY_CAMERA);
						}
					});
				}
				toast(mAppContext.getString(R.string.toast_please_reconnect));
				break;
			// Any other open result is treated as a failed connection.
			default:
				final Activity activityDef = getActivity();
				if (activityDef != null) {
					activityDef.runOnUiThread(new Runnable() {
						@Override public void run() {
							switchToMode(Mode.ONLY_CAMERA);
						}
					});
				}
				toast(mAppContext.getString(R.string.toast_cant_connect));
		}
	}

	@Override
	public void onDevicePermissionGranted(Seekware.psw dev, boolean permissionGranted) {
		// open device if permission is granted
		if (permissionGranted) {
			// Only a SeekwareException shows a toast; argument and state errors are only logged.
			myDevHandle = dev;
			try {
				Seekware.swOpen(dev);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (SeekwareException e) {
				toast(mAppContext.getString(R.string.toast_cant_connect));
				e.printStackTrace();
			}
		} else {
			toast(mAppContext.getString(R.string.toast_permission_denied));
		}
	}

	@Override
	public void onDeviceRemoved(Seekware.psw dev) {
		toast(mAppContext.getString(R.string.toast_device_removed));
		// The handle is cleared only when the removed device is the one in use, but the mode is
		// reset in any case. Setting it directly stops onNewFrameAvailable from drawing before the
		// posted switchToMode runs.
		if (dev.equals(myDevHandle)) this.myDevHandle = null;
		mCurrentMode = Mode.ONLY_CAMERA;
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override public void run() {
					switchToMode(Mode.ONLY_CAMERA);
				}
			});
		}
	}

	/**
	 * Converts a Celsius reading to the display unit; identity until onDeviceOpened picks one.
	 */
	interface CalcUnits {
		float calc(float inputCelsius);
	}

	CalcUnits currentCalc = new CalcUnits() {
		@Override public float calc(float inputCelsius) {
			return inputCelsius;
		}
	};

	@Override
	public void onNewFrameAvailable(Seekware.psw dev, int frameIndex) {
		// Draws in THERMAL, or in CAMERA only while recording, and only once buffers exist; for
		// example, CAMERA without recording skips the frame.
		if (mCurrentMode != Mode.ONLY_CAMERA
				&& (mCurrentMode != Mode.CAMERA    // mode must be thermal OR camera
				|| mRecordingStarted)              // if not recording, don't draw over the camera view
				&& myColorBuffer != null) {
			// Frames from any device other than the open one are ignored.
			if (dev.equals(this.myDevHandle)) {
				if (myThemalBuffer != null) {
					// Both buffers are rewound so swGetImage writes from position 0; holding the
					// lock keeps the UI task from reading a half-written frame.
					synchronized (myColorBuffer) {
						myColorBuffer.rewind();
						myThemalBuffer.rewind();
						try {
							// re-wind the buffer and process frame
							Seekware.swGetImage(dev, null, myThemalBuffer, myColorBuffer);
						} catch (IllegalArgumentException iae) {
							iae.printStackTrace();
						} catch (IllegalStateException ise) {
							ise.printStackTrace();
						}
					}
					final Paint paint = new Paint();
					final Activity activity = getActivity();
					// View size and crop are recomputed per frame so layout changes are followed,
					// and they are captured before posting so the UI task uses this frame's
					// values.
					mTransformationHelper.setViewSize(new Size(mSurfaceView.getWidth(), mSurfaceView.getHeight()));
					final Rect sourceRect = mTransformationHelper.getSourceRect();
					final Rect surfaceViewSizeRect = new Rect(0, 0, mSurfaceView.getWidth(), mSurfaceView.getHeight());
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Same lock as the fill above. The rewinds are needed because
								// copyPixelsFromBuffer advances the buffer position, which would
								// make the next copy start at the end.
								synchronized (myColorBuffer) {
									myColorBuffer.rewind();
									myThemalBuffer.rewind();
									// The centre pixel of the frame, read from the Celsius thermal
									// buffer; for a 320x240 frame this is 320 * 120 + 160 = 38560.
									int index = bmp.getWidth() * (bmp.getHeight() / 2) + bmp.getWidth() / 2;
									float c = myThemalBuffer.get(index);
									c = currentCalc.calc(c);
									// Metadata keeps two decimals, while the on-screen label uses
									// mFormat.
									MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.CENTRAL_POINT_TEMP, String.format(Locale.getDefault(), "%.2f", c));
									mColor.setText(String.format(Locale.getDefault(), mFormat, c));
									mColor.invalidate();
									// transform the buffer into a bitmap
									bmp.copyPixelsFromBuffer(myColorBuffer);
									if (mSurfaceView != null) {
										SurfaceHolder holder = mSurfaceView.getHolder();
										if (holder != null) {
											Canvas canvas;
											// lockCanvas can return null while the surface is not
											// ready; that frame is then not shown.
											canvas = holder.lockCanvas();
											if (canvas != null) {
												// clear before rednder
												canvas.drawColor(0, PorterDuff.Mode.CLEAR);
												// Only the source rect, the zoomed and panned crop,
												// is drawn, scaled to fill the whole view.
												canvas.drawBitmap(bmp, sourceRect, surfaceViewSizeRect, paint);
												holder.unlockCanvasAndPost(canvas);
											}
										}
										// The same crop goes into the recorder surface, scaled to
										// that canvas's own size.
										if (mSurface != null && mRecordingStarted) {
											Canvas canvas = mSurface.lockCanvas(null);
											if (canvas != null) {
												Rect videoSizeRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
												canvas.drawBitmap(bmp, sourceRect, videoSizeRect, paint);
												mSurface.unlockCanvasAndPost(canvas);
											}
										}
									}
								}
							}
						});
					}
				}
			}
		}
	}


	/**
	 * True only after the recorder reports a successful start; read by the frame callback, onPause
	 * and ThermalCameraController.
	 */
	private boolean mRecordingStarted = false;

	private void startRecording() {
		// The recorder's return value decides the state, so a failed start leaves recording off;
		// the surface is fetched after the start.
		mRecordingStarted = mRecoder.startRecording(new VideoResultCallbackImpl());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			toast(getString(R.string.toast_low_api));
		}
		mSurface = mRecoder.getSurface();
	}

	private void stopRecording() {
		// The state is cleared without waiting for the result; VideoResultCallbackImpl reports
		// saved or failed later.
		mRecoder.stopRecording(new VideoResultCallbackImpl());
		mRecordingStarted = false;
	}

	/**
	 * Keeps zoom (1 to 4) and pan (±100 pixels) and turns them into a crop rect in bitmap
	 * coordinates that matches the view's aspect ratio.
	 */
	private static class TransformationHelper {
		private static final int MAX_TRANSLATE = 100;
		private static final int MAX_ZOOM = 4;
		private static final int MIN_ZOOM = 1;
		private Size mPreviewSize;
		private Size mViewSize;
		private float mRatioScaleX;
		private float mRatioScaleY;
		private int mTranslateX;
		private int mTranslateY;
		private int mZoom;
		private Matrix mMatrix;
		private Rect mRect;
		private int width = 0, height = 0;

		public TransformationHelper() {
			mRatioScaleX = 1.0f;
			mRatioScaleY = 1.0f;
			mTranslateX = 0;
			mTranslateY = 0;
			mZoom = MIN_ZOOM;
			mMatrix = new Matrix();
			mRect = new Rect(0, 0, 0, 0);
		}

		public void setViewSize(Size size) {
			mViewSize = size;
			updateRatio();
			apply();
		}

		public void setPreviewSize(Size size) {
			mPreviewSize = size;
			updateRatio();
			apply();
		}

		/**
		 * Runs only when both view and preview sizes are known. Example: a 16:9 view (1.78) over a
		 * 4:3 preview (1.33) gives a correction of 1.33, so X stays 1 and Y becomes 1.33.
		 */
		private void updateRatio() {
			if (mViewSize != null && mPreviewSize != null) {
				final float viewRatio = (float) mViewSize.getWidth() / mViewSize.getHeight();
				final float previewRatio = (float) mPreviewSize.getWidth() / mPreviewSize.getHeight();
				final float ratioCorrection = viewRatio / previewRatio;
				if (ratioCorrection >= 1f) {
					mRatioScaleX = 1f;
					mRatioScaleY = ratioCorrection;
				} else {
					mRatioScaleX = 1f / ratioCorrection;
					mRatioScaleY = 1f;
				}
			}
		}

		/**
		 * Finds the largest rect with the view's aspect ratio that fits the bitmap, divides it by
		 * zoom, centres it and shifts it by the pan. For a 320x240 bitmap and a 1920x1080 view,
		 * 240 × 1.78 ≈ 427 exceeds 320, so the rect is 320x180; at zoom 2 it is 160x90, giving
		 * (80, 75, 240, 165).
		 */
		private void apply() {
			MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.ZOOM, mZoom);
			if (mViewSize != null && mViewSize.getWidth() > 0) {
				final float aspectRatio = (1f * mViewSize.getWidth() / mViewSize.getHeight());
				float realWidth = height * aspectRatio;
				float realHeight = width / aspectRatio;
				if (realWidth <= width) {
					realHeight = height;
				} else {
					realWidth = width;
				}
				realWidth /= mZoom;
				realHeight /= mZoom;
				// A new Rect is built each time, so a reference already captured by a pending
				// frame task is not changed under it.
				mRect = new Rect(
						(int) (width / 2 - realWidth / 2 + mTranslateX),
						(int) (height / 2 - realHeight / 2 + mTranslateY),
						(int) (width / 2 + realWidth / 2 + mTranslateX),
						(int) (height / 2 + realHeight / 2 + mTranslateY)
				);
			}
		}

		/**
		 * Returns the clamped value so callers learn the pan actually applied.
		 */
		public int setTranslateX(int x) {
			mTranslateX = checkTranslateBounds(x);
			apply();
			return mTranslateX;
		}

		public int setTranslateY(int y) {
			mTranslateY = checkTranslateBounds(y);
			apply();
			return mTranslateY;
		}

		public int getTranslateX() {
			return mTranslateX;
		}

		public int getTranslateY() {
			return mTranslateY;
		}

		/**
		 * For example 150 becomes 100, -250 becomes -100, and 40 is kept.
		 */
		private static int checkTranslateBounds(int value) {
			if (value > MAX_TRANSLATE) {
				value = MAX_TRANSLATE;
			} else if (value < -MAX_TRANSLATE) {
				value = -MAX_TRANSLATE;
			}
			return value;
		}

		/**
		 * Clamped to 1 to 4, so zoomIn at 4 stays at 4 and zoomOut at 1 stays at 1.
		 */
		public int setZoom(int zoom) {
			if (zoom < MIN_ZOOM) zoom = MIN_ZOOM;
			else if (zoom > MAX_ZOOM) zoom = MAX_ZOOM;
			mZoom = zoom;
			apply();
			return mZoom;
		}

		public int getZoom() {
			return mZoom;
		}

		/**
		 * Empty (0, 0, 0, 0) until both the view size and the bitmap size are known.
		 */
		public Rect getSourceRect() {
			return mRect;
		}

		public void setWidthHeight(int width, int height) {
			this.width = width;
			this.height = height;
			apply();
		}
	}

	/**
	 * CameraInterface for the thermal view: zoom and pan are forwarded to mTransformationHelper,
	 * record toggles the surface recorder, and flash has no effect.
	 */
	public class ThermalCameraController implements CameraInterface {
		@Override
		public boolean record() {
			// Toggles recording and returns the resulting state, which is false when a start
			// fails.
			if (mRecordingStarted) {
				stopRecording();
			} else {
				startRecording();
			}
			return mRecordingStarted;
		}

		@Override
		public boolean isRecording() {
			return mRecordingStarted;
		}

		@Override
		public void setFlashMode(FlashMode fm) {
			//nothing todo
		}

		@Override
		public int getZoom() {
			return mTransformationHelper.getZoom();
		}

		@Override
		public int zoomIn() {
			int zoom = mTransformationHelper.getZoom();
			return mTransformationHelper.setZoom(zoom + 1);
		}

		@Override
		public int zoomOut() {
			int zoom = mTransformationHelper.getZoom();
			return mTransformationHelper.setZoom(zoom - 1);
		}

		@Override
		public void loadStateFromPreferences(float xTranslation, float yTranslation) {
			// Translations are truncated to int and clamped to ±100; the zoom read from
			// preferences is clamped to 1 to 4.
			mTransformationHelper.setTranslateX((int) xTranslation);
			mTransformationHelper.setTranslateY((int) yTranslation);
			final int zoom = Preferences.getValue(Preferences.KEY_CAMERA_ZOOM);
			mTransformationHelper.setZoom(zoom);
		}

		@Override
		public int translateX(int deltaX) {
			// The delta is added to the current pan before clamping, so 90 plus 30 yields 100.
			int translateX = mTransformationHelper.getTranslateX();
			return mTransformationHelper.setTranslateX(translateX + deltaX);
		}

		@Override
		public int setTranslateX(int translateX) {
			return mTransformationHelper.setTranslateX(translateX);
		}

		@Override
		public int getTranslateX() {
			return mTransformationHelper.getTranslateX();
		}

		@Override
		public int translateY(int deltaY) {
			int translateY = mTransformationHelper.getTranslateY();
			return mTransformationHelper.setTranslateY(translateY + deltaY);
		}

		@Override
		public int setTranslateY(int translateY) {
			return mTransformationHelper.setTranslateY(translateY);
		}

		@Override
		public int getTranslateY() {
			return mTransformationHelper.getTranslateY();
		}
	}

	/**
	 * A saved file is announced with a toast, sent to the media scanner so galleries can list it,
	 * and recorded in the database as a SEEK file. A failure clears the recording state and
	 * updates MainActivity's record button.
	 */
	private class VideoResultCallbackImpl implements CameraManager.VideoResultCallback {
		@Override
		public void onVideoSaved(File file) {
			Toast.makeText(InteliscopeApplication.getInstance(), "Video is recorded successfully", Toast.LENGTH_LONG).show();
			InteliscopeApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.fromFile(file)));
			DataBaseAdapter database = new DataBaseAdapter(InteliscopeApplication.getInstance());
			database.putFileType(file.getAbsolutePath(), String.valueOf(BumperType.SEEK));
		}

		@Override
		public void onVideoFailed() {
			Toast.makeText(InteliscopeApplication.getInstance(), "failed to record", Toast.LENGTH_LONG).show();
			mRecordingStarted = false;
			// Assumes the hosting activity is a MainActivity, since it is cast without a check.
			if (getActivity() != null) {
				((MainActivity) getActivity()).updateRecordButton(!mRecordingStarted);
			}
		}
	}
}
