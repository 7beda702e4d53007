/*
 * Draws a ring-shaped picker, either a hue wheel or a color-temperature scale, and places one pin
 * per item of a caller-supplied list of DeviceColorPickerInfo at a polar position taken from the
 * item's hue or kelvin and its interval. onSizeChanged has to run before drawing or touching,
 * because it computes the radii, the ring path, both ring bitmaps and the scaled pin images that
 * onDraw and the hit test read. A press selects a pin, or toggles power when it lands inside the
 * inner circle. Moves rewrite the held item's hue or kelvin and interval from the touch angle and
 * distance, and release drops the hold. Most public accessors act on the item at mFocusViewIndex,
 * which is also the pin drawn on top.
 */
package com.alderix.dialogRGBColor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.alderix.device.Device;
import com.alderix.smartbulb.R;
import com.alderix.ui.MainLight.ColorFragment.DeviceColorPickerInfo;
import com.calterex.mesh.PowerModelApi;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lint is silenced because onDraw allocates a Matrix and pin bitmaps on every frame.
 */
@SuppressLint("DrawAllocation")
public class MultiColorPicker extends View {
	/**
	 * Latest touch angle as a fraction of a full turn, in (0, 1], recomputed on each temperature
	 * drag step.
	 */
	private float currentTempParam;
	/**
	 * One packed color per 10 K step: index i holds the color for (i + 270) * 10 K, so the 380
	 * entries cover 2700 K to 6490 K, exactly the kelvinMin..kelvinMax loop.
	 */
	private int TemperatureRGBArray[] = new int[380];

	/**
	 * Latches for a temperature drag: up means the drag entered the low quarter (fraction below
	 * 0.25), down the high quarter (0.75 and above); setZeroBarrierforTemp uses them to refuse a
	 * jump to the other end, and ACTION_UP clears both.
	 */
	private boolean currentInUpSemicircle;
	private boolean currentInDownSemicircle;
	/**
	 * Last accepted fraction; it becomes the kelvin written to the held item.
	 */
	private float focusViewTempParam;

	ColorTemperature Temperature = new ColorTemperature();
	/**
	 * Pin images scaled in onSizeChanged: the focus ones mark the selected item and the dispersion
	 * ones the rest; single ones get a device number drawn on them, group ones are drawn as they
	 * are.
	 */
	Drawable focusViewForSingle;
	Drawable focusViewForGroup;
	Drawable dispersionViewForSingle;
	Drawable dispersionViewForGroup;

	private PowerModelApi.PowerState mFocusViewPowState;

	private final int paramOuterPadding = 53; // Distance between arc outer
												// diameter and view diameter,
												// scaled by
												// paramValueSliderWidth
	private final int paramOutToInnerPadding = 162; // Distance between arc
													// outer diameter and inner
													// diameter, scaled by
													// paramValueSliderWidth
	private final int paramValueSliderWidth = 320; // Reference width the
													// paddings are scaled
													// against
	private final int paramInnerToCenterPadding = 61; // Distance in px between
														// arc inner circle and
														// center circle
	private final int paramPointerSizeScale = 10;
	/**
	 * Rotations applied to gradientRotationMatrix in onDraw for each mode; rotateAngle also turns
	 * the temperature bitmap half a turn.
	 */
	private final int baseAngle = 0;
	private final int rotateAngle = 180;
	/**
	 * Kelvin bounds in tens: 270..650 with scale 10 gives 2700 K up to 6490 K for the table, while
	 * pointer placement uses the span 2700 to 6500.
	 */
	private final int kelvinMin = 270;
	private final int kelvinMax = 650;
	private final int kelvinScale = 10;

	/**
	 * Set in onSizeChanged from the view width; onDraw and the touch code read the radii.
	 */
	private int outerPadding;
	private int innerPadding;
	private int valueSliderWidth;
	private int outerWheelRadius;
	private int innerWheelRadius;
	private int centerWheelBtnRadius;

	/**
	 * What the last press caught: colorPicker for a pin hit, powerLevelPicker for the inner circle
	 * (this overrides a pin hit on the same press), none after release.
	 */
	private pointerValue valuesCatchSide;
	 private Paint colorWheelPaint;
	private Paint valueSliderPaint;
	private Paint colorBarPaint;
	private Paint colorViewPaint;
	private Paint drawTextNumPaint;
	 private Bitmap colorWheelBitmap;
	private Bitmap tempWheelBitmap;
	private Path colorCircleViewPath;
	 private RectF outerWheelRect;
	private RectF innerWheelRect;
	private Matrix gradientRotationMatrix;
	/**
	 * Hue and saturation of the last move on the band; it is the only state onSaveInstanceState
	 * writes.
	 */
	private float[] colorHSV = new float[] { 0.0f, 0.0f, 1.0f };
	/**
	 * Index in mList of the selected item, drawn last and targeted by the accessors; only a pin
	 * hit or resetFocusViewIndex changes it, so it has to stay below the size of any list handed
	 * in later.
	 */
	private int mFocusViewIndex = 0;
	private pointerView mFocusView = pointerView.colorCircle;

	private boolean mCatchCenterPointer = false;
	private ArrayList<DeviceColorPickerInfo> mList;
	/**
	 * The item being dragged: set by a pin hit on press and cleared on release, so moves change an
	 * item only while a press holds one.
	 */
	private DeviceColorPickerInfo mInSideFocusPointer;

	public MultiColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MultiColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MultiColorPicker(Context context) {
		super(context);
		init();
	}

	/**
	 * Fills the temperature table first, then creates the paints and geometry holders; sizes and
	 * bitmaps wait for onSizeChanged.
	 */
	private void init() {

		for (int i = kelvinMin; i < kelvinMax; i++) {

			// For i = 270 the entry at index 0 is the color of 2700 K; for i = 649, index 379
			// holds 6490 K.
			TemperatureRGBArray[i - kelvinMin] = Temperature.colorTemperatureToRGB(i * kelvinScale);
		}

		colorWheelPaint = new Paint();
		colorWheelPaint.setAntiAlias(true);
		colorWheelPaint.setDither(true);

		valueSliderPaint = new Paint();
		valueSliderPaint.setAntiAlias(true);
		valueSliderPaint.setDither(true);

		colorBarPaint = new Paint();
		colorBarPaint.setAntiAlias(true);
		colorBarPaint.setDither(true);

		colorViewPaint = new Paint();
		colorViewPaint.setAntiAlias(true);

		drawTextNumPaint = new Paint();
		drawTextNumPaint.setStyle(Paint.Style.FILL);// 设置实心
		drawTextNumPaint.setAntiAlias(true);// 设置抗锯齿
		drawTextNumPaint.setColor(getResources().getColor(R.color.drawlightnum));

		colorCircleViewPath = new Path();
		outerWheelRect = new RectF();
		innerWheelRect = new RectF();

	}

	/**
	 * Uses the smaller offered side for both dimensions, keeping the view square so one center and
	 * one radius serve both axes; the spec mode is not consulted.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int min = Math.min(width, height);
		setMeasuredDimension(min, min);
	}

	/**
	 * Draws the ring for the current mode, then every pin except the selected one, then the
	 * selected one so it lies on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		final int midW = getWidth() / 2;
		final int midH = getHeight() / 2;
		int dx = 0;
		int dy = 0;
		float valueAngle = 0;

		// A fresh matrix each frame, turned by the mode's angle; the ring bitmaps are built from
		// this field in onSizeChanged, not here.
		gradientRotationMatrix = new Matrix();

		if (mFocusView == pointerView.colorCircle) {
			gradientRotationMatrix.preRotate(baseAngle, getWidth() / 2,
					getHeight() / 2);
			canvas.drawBitmap(colorWheelBitmap, 0, 0, null);
		} else if (mFocusView == pointerView.colorTemperature) {
			gradientRotationMatrix.preRotate(rotateAngle, getWidth() / 2,
					getHeight() / 2);
			canvas.drawBitmap(tempWheelBitmap, 0, 0, null);
		}

		// With no items, only the ring is drawn.
		if ((mList == null) || (mList.size() <= 0))
			return;

		Iterator<DeviceColorPickerInfo> iter = mList.iterator();
		while (iter.hasNext()) {
			DeviceColorPickerInfo mFocusViewPointer = iter.next();
			// Compared by reference, so the selected item is skipped here and drawn after the
			// loop.
			if (mFocusViewPointer != mList.get(mFocusViewIndex)) {

				if (mFocusViewPointer.getTAG() == pointerValue.colorPicker) {
					valueAngle = (float) Math.toRadians(mFocusViewPointer
							.getColorHSV()[0]);
				} else if (mFocusViewPointer.getTAG() == pointerValue.temperaturePicker) {
					// Kelvin maps onto a full turn: 2700 K gives 0 degrees and 6500 K gives 360;
					// 4600 K gives 1900 * 360 / 3800 = 180. The arithmetic is integer, so 2710 K
					// still gives 0.
					valueAngle = (float) Math
							.toRadians((mFocusViewPointer.getKelvin() - 2700) * 360 / 3800);
				}

				// Polar to screen: angle 0 lands left of center and 90 degrees above it, at
				// interval times the outer radius. For hue 0, interval 1 and a 640 px view, the
				// point is (53, 320).
				dx = (int) (-Math.cos(valueAngle)
						* mFocusViewPointer.getInterval() * outerWheelRadius)
						+ midW;
				dy = (int) (-Math.sin(valueAngle)
						* mFocusViewPointer.getInterval() * outerWheelRadius)
						+ midH;

				Bitmap OtherCircleShape = drawPointerBitmap(mFocusViewPointer);

				// The anchor is the bottom center of the pin image, so the pin stands on the
				// point.
				canvas.drawBitmap(OtherCircleShape, dx
						- (OtherCircleShape.getWidth() / 2), dy
						- (OtherCircleShape.getHeight()), null);
			}
		}
		// Same placement for the selected item, drawn last.
		DeviceColorPickerInfo mFocusViewPointer = mList.get(mFocusViewIndex);
		if (mFocusViewPointer.getTAG() == pointerValue.colorPicker) {
			valueAngle = (float) Math.toRadians(mFocusViewPointer
					.getColorHSV()[0]);
		} else if (mFocusViewPointer.getTAG() == pointerValue.temperaturePicker) {
			valueAngle = (float) Math.toRadians((mFocusViewPointer.getKelvin() - 2700) * 360 / 3800);
			Log.d("ColorPicker", "ValueAngle:" + valueAngle);
		}

		dx = (int) (-Math.cos(valueAngle)
				* mFocusViewPointer.getInterval() * outerWheelRadius)
				+ midW;
		dy = (int) (-Math.sin(valueAngle)
				* mFocusViewPointer.getInterval() * outerWheelRadius)
				+ midH;

		Bitmap FocusViewShape = drawPointerBitmap(mFocusViewPointer);

		canvas.drawBitmap(FocusViewShape, dx - (FocusViewShape.getWidth() / 2),
				dy - (FocusViewShape.getHeight()), null);
	}

	/**
	 * Derives all geometry from the new size, scaling the paddings by the half-width over 320: a
	 * 640 px view gives outer radius 320 - 53 = 267, inner 267 - 162 = 105 and center button 105 -
	 * 61 = 44, the last padding being fixed pixels.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int midW = w / 2;
		int midH = h / 2;
		// Pin images get a tenth of the view width, e.g. 64 px for a 640 px view.
		int dw = getWidth() / paramPointerSizeScale;
		int dh = getHeight() / paramPointerSizeScale;

		innerPadding = paramOutToInnerPadding;
		outerPadding = paramOuterPadding;
		valueSliderWidth = paramValueSliderWidth;

		outerWheelRadius = (w / 2) - ((outerPadding * midW) / valueSliderWidth);
		innerWheelRadius = outerWheelRadius
				- ((innerPadding * midW) / valueSliderWidth);
		centerWheelBtnRadius = innerWheelRadius - paramInnerToCenterPadding;

		outerWheelRect.set(midW - outerWheelRadius, midH - outerWheelRadius,
				midW + outerWheelRadius, midH + outerWheelRadius);
		innerWheelRect.set(midW - innerWheelRadius, midH - innerWheelRadius,
				midW + innerWheelRadius, midH + innerWheelRadius);

		// Four connected arcs trace the bottom half of the band (outer, then back along the inner)
		// and then the top half the same way, so filling the path paints only the band between the
		// two circles.
		colorCircleViewPath.reset();
		colorCircleViewPath.arcTo(outerWheelRect, baseAngle, 180);
		colorCircleViewPath.arcTo(innerWheelRect, 180, -180);
		colorCircleViewPath.arcTo(outerWheelRect, baseAngle, -180);
		colorCircleViewPath.arcTo(innerWheelRect, 180, 180);

		// Both ring bitmaps depend on the path and size just set, so they are rebuilt here.
		colorWheelBitmap = createColorCircleBitmap();
		tempWheelBitmap = createColorTemperatureBitmap();

		focusViewForSingle = zoomDrawable(getResources().getDrawable(R.drawable.wheel_point_ov),dw,dh);
		focusViewForGroup = zoomDrawable(getResources().getDrawable(R.drawable.wheel_pointgroup_ov), dw, dh);
		dispersionViewForSingle = zoomDrawable(getResources().getDrawable(R.drawable.wheel_point),dw,dh);
		dispersionViewForGroup = zoomDrawable(getResources().getDrawable(R.drawable.wheel_pointgroup),dw, dh);

	}

	/**
	 * Renders the hue band into a bitmap the size of the view.
	 */
	private Bitmap createColorCircleBitmap() {

		final int midW = getWidth() / 2;
		final int midH = getHeight() / 2;
		Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(),
				Config.ARGB_8888);

		final int colorNum = 12, csize = (colorNum + 1);
		final int angle = 360 / colorNum;
		final int[] colors = new int[csize];
		float[] hsv = new float[] { 0f, 1f, 1f };
		for (int i = 0; i < colors.length; i++) {
			// Hue starts at 180 at the sweep's 0 degrees (right of center, clockwise on screen)
			// and steps by 30; a pin of hue h sits at screen angle h + 180, so the band under it
			// shows hue h.
			hsv[0] = (i * angle + 180) % 360;
			colors[i] = Color.HSVToColor(hsv);
		}
		// equalize the ends
		colors[colorNum] = colors[0];
		SweepGradient sweepGradientSlider = new SweepGradient(midW, midH,
				colors, null);
		sweepGradientSlider.setLocalMatrix(gradientRotationMatrix);

		colorViewPaint.setShader(sweepGradientSlider);

		Canvas canvas = new Canvas(result);
		canvas.drawPath(colorCircleViewPath, colorViewPaint);

		return result;
	}

	/**
	 * Renders the temperature band, then turns the bitmap half a turn so the 2700 K start sits
	 * left of center, where onDraw places a 2700 K pin.
	 */
	private Bitmap createColorTemperatureBitmap() {

		final int midW = getWidth() / 2;
		final int midH = getHeight() / 2;
		Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(),
				Config.ARGB_8888);

		SweepGradient sweepGradientTemperature = new SweepGradient(midW, midH,
				TemperatureRGBArray, null);

		sweepGradientTemperature.setLocalMatrix(gradientRotationMatrix);

		colorViewPaint.setShader(sweepGradientTemperature);

		Canvas canvas = new Canvas(result);
		canvas.drawPath(colorCircleViewPath, colorViewPaint);

		Matrix Matrix1 = new Matrix();
		Matrix1.postRotate(rotateAngle);
		return Bitmap.createBitmap(result, 0, 0, result.getWidth(),
				result.getHeight(), Matrix1, true);
	}

	/**
	 * Picks the pin image by two tests: whether item is the selected one (by reference) and
	 * whether its device id is at or above Device.DEVICE_ADDR_BASE. Single-device pins get their
	 * number drawn on each call; group pins return the shared scaled image.
	 */
	private Bitmap drawPointerBitmap(DeviceColorPickerInfo item) {
		Drawable CircleShape = null;

		if (mList.get(mFocusViewIndex) == item) {
			if (item.getDevice().getDeviceId() >= Device.DEVICE_ADDR_BASE) {
				CircleShape = drawPointerTextView(focusViewForSingle, item);
			} else {
				CircleShape = focusViewForGroup;
			}
		} else {
			if (item.getDevice().getDeviceId() >= Device.DEVICE_ADDR_BASE) {
				CircleShape = drawPointerTextView(dispersionViewForSingle, item);
			} else {
				CircleShape = dispersionViewForGroup;
			}
		}
		return ((BitmapDrawable) CircleShape).getBitmap();
	}

	private Drawable drawPointerTextView(Drawable draw,DeviceColorPickerInfo item) {
		Bitmap newbmp = Bitmap.createBitmap(((BitmapDrawable) draw).getBitmap());
		customTextSizeWithPos(item, newbmp);

		return new BitmapDrawable(getResources(), newbmp);

	}

	/**
	 * The number shown is the device id minus the base. Fewer digits get larger text placed
	 * further right, all on a baseline at 53 % of the height, and %02d pads one digit, so 7 draws
	 * as 07.
	 */
	private void customTextSizeWithPos(DeviceColorPickerInfo source, Bitmap bitmap) {

		Canvas imageCanvas = new Canvas(bitmap);
		int ID = source.getDevice().getDeviceId()
				- Device.DEVICE_ADDR_BASE;
		if (ID >= 1000) {
			drawTextNumPaint.setTextSize((float) (bitmap.getHeight() * 0.30));
			imageCanvas.drawText(String.format("%02d", ID),
					(float) (bitmap.getWidth() * 0.09),
					(float) (bitmap.getHeight() * 0.53), drawTextNumPaint);
		} else if (ID >= 100) {
			drawTextNumPaint.setTextSize((float) (bitmap.getHeight() * 0.35));
			imageCanvas.drawText(String.format("%02d", ID),
					(float) (bitmap.getWidth() * 0.145),
					(float) (bitmap.getHeight() * 0.53), drawTextNumPaint);
		} else {
			drawTextNumPaint.setTextSize((float) (bitmap.getHeight() * 0.4));
			imageCanvas.drawText(String.format("%02d", ID),
					(float) (bitmap.getWidth() * 0.22),
					(float) (bitmap.getHeight() * 0.53), drawTextNumPaint);
		}

	}

	/**
	 * Draws the drawable at its intrinsic size: opaque ones go into RGB_565 and the rest into
	 * ARGB_8888, which keeps transparency.
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
						: Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Scales uniformly by w over the intrinsic width, keeping the aspect ratio; h is not used. A
	 * 128 px wide image with w = 64 is halved in both directions.
	 */
	private Drawable zoomDrawable(Drawable drawable, int w, int h) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap oldbmp = drawableToBitmap(drawable);
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) w / width);
		matrix.postScale(scaleWidth, scaleWidth);
		Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, width, height,
				matrix, true);
		return new BitmapDrawable(null, newbmp);
	}

	/**
	 * Returns true for every event, so the whole gesture stays with this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int midW = 0;
		int midH = 0;
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if ((mList != null) && (mList.size() > 0)) {
				// The hit test runs before the power check, so a press that both hits a pin and
				// lands inside the inner circle toggles the pin just selected.
				catchHueCoordinate(event.getX(), event.getY());
				setCenterPowState(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int x = (int) event.getX();
			int y = (int) event.getY();
			midW = x - getWidth() / 2;
			midH = y - getHeight() / 2;
			// Moves inside the inner circle change nothing but still trigger the redraw.
			final double dist = Math.sqrt(midW * midW + midH * midH);
			if (dist >= innerWheelRadius) {
				// atan2 gives -180..180 degrees; adding 180 yields 0..360, the inverse of the
				// placement in onDraw, so a pin follows the finger. Distance over the outer
				// radius, clamped to 0..1, becomes the interval.
				colorHSV[0] = (float) (Math.toDegrees(Math.atan2(midH, midW)) + 180);
				colorHSV[1] = Math.max(0.0f, Math.min(1.0f, (float) (dist / outerWheelRadius)));
				if ((mInSideFocusPointer != null)	&& (mFocusView == pointerView.colorCircle)) {
					mInSideFocusPointer.getColorHSV()[0] = (float) (Math	.toDegrees(Math.atan2(midH, midW)) + 180);
					mInSideFocusPointer .setInterval(Math.max(0.0f,Math.min(1.0f,(float) (dist / outerWheelRadius))));
				} else if ((mInSideFocusPointer != null) && (mFocusView == pointerView.colorTemperature)) {

					setZeroBarrierforTemp(midW, midH, dist);
					}
				// Any move on the band turns the selected item on, whether or not a pin is held.
				setPowerState(PowerModelApi.PowerState.ON);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// Releasing ends the drag. A later move applies to no pointer until a new press picks
			// one. The semicircle flags are cleared too, so the next temperature drag takes its
			// own first position rather than this drag's side of the scale.
			mInSideFocusPointer = null;
			valuesCatchSide = pointerValue.none;
			currentInUpSemicircle = false;
			currentInDownSemicircle = false;
			break;
		}
		return true;
	}

	// Keeps the temperature pointer from jumping across the start/end of the
	// scale while dragging
	private void setZeroBarrierforTemp(int midW, int midH, double dist) {

		// Traced example: a drag entering the low quarter at 0.1 latches up and writes 0.1 * 3800
		// + 2700 = 3080 K. If the finger crosses the scale start to 0.95, that value is refused
		// and the item keeps 3080 K while the finger stays in the high quarter. Entering the
		// middle half (0.25 to 0.75) clears both latches and tracking resumes.
		currentTempParam = (float) ((Math.toDegrees(Math.atan2(midH, midW)) + 180) / 360);
		if ((currentTempParam >= 0.0f) && (currentTempParam < 0.25f)) {
			if (currentInDownSemicircle == false) {
				currentInUpSemicircle = true;
				currentInDownSemicircle = false;
			}

		} else if ((currentTempParam >= 0.25f) && (currentTempParam < 0.5f)) {
			currentInUpSemicircle = false;
			currentInDownSemicircle = false;
		} else if ((currentTempParam >= 0.5f) && (currentTempParam < 0.75f)) {
			currentInUpSemicircle = false;
			currentInDownSemicircle = false;
		} else if ((currentTempParam >= 0.75f) && (currentTempParam <= 1.0f)) {
			if (currentInUpSemicircle == false) {
				currentInUpSemicircle = false;
				currentInDownSemicircle = true;
			}
		}

		if (currentInUpSemicircle == true) {

			if (currentTempParam >= 0.5f)
				;
			else {
				focusViewTempParam = currentTempParam;
			}
		} else if (currentInDownSemicircle == true) {

			if (currentTempParam < 0.5f)
				;
			else {
				focusViewTempParam = currentTempParam;
			}

		} else if ((currentInUpSemicircle == false)
				&& (currentInDownSemicircle == false)) {
			focusViewTempParam = currentTempParam;
		}
		// Fraction to kelvin: 0 gives 2700 K and 1 gives 6500 K, the inverse of the angle mapping
		// in onDraw.
		mInSideFocusPointer.setKelvin((int) (focusViewTempParam * 3800 + 2700));
		mInSideFocusPointer.setInterval(Math.max(0.0f, Math.min(1.0f, (float) (dist / outerWheelRadius))));

	}

	/**
	 * Finds the first item in list order whose pin covers the touch, using the same placement as
	 * onDraw. The box reaches one pin width left and right of the anchor, 1.7 pin heights above it
	 * (where the image stands) and one height below, measured on the single focus image.
	 */
	private void catchHueCoordinate(float StartX, float StartY) {
		int i = 0;
		int dx = 0, dy = 0;
		float valueAngle = 0;
		Drawable targetViewSize = null;
		while (mList.size() > i) {
			valueAngle = 0;
			if (mList.get(i).getTAG() == pointerValue.colorPicker) {
				valueAngle = (float) Math.toRadians(mList.get(i).getColorHSV()[0]);
			} else if (mList.get(i).getTAG() == pointerValue.temperaturePicker) {
				valueAngle = (float) Math.toRadians((mList.get(i).getKelvin() - 2700) * 360 / 3800);
			}

			targetViewSize = focusViewForSingle;

			dx = (int) (-Math.cos(valueAngle) * mList.get(i).getInterval() * outerWheelRadius + getWidth() / 2);
			dy = (int) (-Math.sin(valueAngle) * mList.get(i).getInterval() * outerWheelRadius + getHeight() / 2);

			 if ((Math.abs(dx - StartX) <= (targetViewSize.getIntrinsicWidth() * 1.0))&& (((dy >= StartY) && (dy - StartY <= (targetViewSize.getIntrinsicHeight() * 1.7))) ||
					 ((dy < StartY) && (StartY - dy <= (targetViewSize.getIntrinsicHeight() * 1.0))))) {

					// A caught item takes the tag of the ring now shown, so its position is then
					// read from hue or kelvin to match.
					if (mFocusView == pointerView.colorTemperature) {
						mList.get(i).setTAG(pointerValue.temperaturePicker);
					} else if (mFocusView == pointerView.colorCircle) {
						mList.get(i).setTAG(pointerValue.colorPicker);
					}

					mInSideFocusPointer = mList.get(i);
					mFocusViewIndex = i;
					valuesCatchSide = pointerValue.colorPicker;
					break;
				}
				i++;
			}
	}

	/**
	 * A press inside the inner circle toggles the selected item; any state other than ON counts as
	 * off and becomes ON.
	 */
	private void setCenterPowState(float StartX, float StartY) {
		if ((mList != null) && (mList.size() > 0)) {
			int x = (int) StartX;
			int y = (int) StartY;
			int midW = x - getWidth() / 2;
			int midH = y - getHeight() / 2;

			final double dist = Math.sqrt(midW * midW + midH * midH);
			if (dist < innerWheelRadius) {
				mCatchCenterPointer = true;
				valuesCatchSide = pointerValue.powerLevelPicker;
			}

			if ((dist < innerWheelRadius) && mCatchCenterPointer) {
				PowerModelApi.PowerState pwState = mList.get(mFocusViewIndex).getPowerState();
				if (pwState == PowerModelApi.PowerState.ON) {
					setPowerState(PowerModelApi.PowerState.OFF);
				} else {
					setPowerState(PowerModelApi.PowerState.ON);
				}
			}
		}
	}

	/**
	 * Keeps the caller's list object itself, and touches change its items in place;
	 * mFocusViewIndex is left unchanged.
	 */
	public void setDeviceColor(ArrayList<DeviceColorPickerInfo> list) {
		mList = list;
	}

	public void setColor(int color, int value) {
	}

	/**
	 * Returns null when there is no list or it is empty; the guarded accessors below follow the
	 * same pattern, returning 0 or null and skipping the write.
	 */
	public DeviceColorPickerInfo getSelectColorItem() {
		DeviceColorPickerInfo item = null;
		if ((mList != null) && (mList.size() > 0))
			item = mList.get(mFocusViewIndex);
		return item;
	}

	/**
	 * Writes index 1 of the item's HSV array in place, through the array its getter returns.
	 */
	public void setSaturation(float saturation) {
		if ((mList != null) && (mList.size() > 0))
			mList.get(mFocusViewIndex).getColorHSV()[1] = saturation;
	}

	public float getSaturation() {
		float result = 0;
		if ((mList != null) && (mList.size() > 0))
			result = mList.get(mFocusViewIndex).getColorHSV()[1];
		return result;
	}

	public void setColorLevel(float value) {
		if ((mList != null) && (mList.size() > 0))
			mList.get(mFocusViewIndex).getColorHSV()[2] = value;
	}

	public float getColorLevel() {
		float result = 0;
		if ((mList != null) && (mList.size() > 0))
			result = mList.get(mFocusViewIndex).getColorHSV()[2];
		return result;
	}

	public void setTemperatureLevel(int level) {
		if ((mList != null) && (mList.size() > 0))
			mList.get(mFocusViewIndex).setLevel(level);
	}

	public int getTemperatureLevel() {
		int result = 0;
		if ((mList != null) && (mList.size() > 0))
			result = mList.get(mFocusViewIndex).getLevel();
		return result;
	}

	public void setTemperatureKelvin(int kelvin) {
		if ((mList != null) && (mList.size() > 0))
			mList.get(mFocusViewIndex).setKelvin(kelvin);
	}

	public int getTemperatureKelvin() {

		return mList.get(mFocusViewIndex).getKelvin();
	}

	public void setPowerState(PowerModelApi.PowerState pwrState) {
		if ((mList != null) && (mList.size() > 0))
			mList.get(mFocusViewIndex).setPowerState(pwrState);
	}

	public PowerModelApi.PowerState getPowerState() {
		PowerModelApi.PowerState result = null;
		if ((mList != null) && (mList.size() > 0))
			result = mList.get(mFocusViewIndex).getPowerState();
		return result;
	}

	/**
	 * The tag of the selected item, set by catchHueCoordinate to the ring that caught it.
	 */
	public pointerValue getlastside() {
		return mList.get(mFocusViewIndex).getTAG();
	}

	public pointerValue getColorWheellastside() {
		return this.valuesCatchSide;
	}

	/**
	 * Changes which ring is drawn and which tag a later hit assigns; no redraw is requested here.
	 */
	public void setView(pointerView view) {
		this.mFocusView = view;
	}

	public pointerView getView() {
		return this.mFocusView;
	}

	public void resetFocusViewIndex() {
		mFocusViewIndex = 0;
	}

	/**
	 * Keys run from 0 to 3; fromKey returns null for any other key.
	 */
	public static enum pointerValue {
		none(0), colorPicker(1), temperaturePicker(2), powerLevelPicker(3);

		private final int key;

		private pointerValue(int key) {
			this.key = key;
		}

		public int getKey() {
			return key;
		}

		public static pointerValue fromKey(int key) {
			for (pointerValue type : values()) {
				if (type.getKey() == key) {
					return type;
				}
			}
			return null;
		}
	};

	/**
	 * fromKey returns null for keys other than 1 and 2.
	 */
	public static enum pointerView {
		colorCircle(1), colorTemperature(2);

		private final int key;

		private pointerView(int key) {
			this.key = key;
		}

		public int getKey() {
			return key;
		}

		public static pointerView fromKey(int key) {
			for (pointerView type : values()) {
				if (type.getKey() == key) {
					return type;
				}
			}
			return null;
		}
	};

	/**
	 * Only colorHSV is saved, under "color", with the superclass state nested under "super"; the
	 * items themselves are not saved.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		final Bundle bundle = new Bundle();
		bundle.putFloatArray("color", colorHSV);
		bundle.putParcelable("super", super.onSaveInstanceState());
		return bundle;
	}

	/**
	 * Unpacks only a Bundle in the shape written above; any other state goes straight to the
	 * superclass.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			final Bundle bundle = (Bundle) state;
			colorHSV = bundle.getFloatArray("color");
			super.onRestoreInstanceState(bundle.getParcelable("super"));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

}
