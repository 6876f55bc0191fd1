package my.mobi.android.apps4u.cloudfilemanager.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch (up to MAX_SCALE times its fitted size) and drags with one
 * finger while zoomed. Back at the fitted size it shows the image as laid out again, and the
 * pager may swipe.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private ScaleType fittedScaleType;
	private float scale = 1f;
	private float lastX, lastY;
	private boolean dragging;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float newScale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
				if (scale == 1f && newScale > 1f) {
					// Zooming starts from the matrix the fitted scale type draws with.
					fittedScaleType = getScaleType();
					matrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				if (newScale > 1f) {
					float factor = newScale / scale;
					matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					setImageMatrix(matrix);
				} else if (scale > 1f) {
					setScaleType(fittedScaleType);
				}
				scale = newScale;
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		float x = event.getX();
		float y = event.getY();
		if (action == MotionEvent.ACTION_MOVE && dragging && scale > 1f && !scaleDetector.isInProgress()) {
			matrix.postTranslate(x - lastX, y - lastY);
			setImageMatrix(matrix);
		}
		// A drag restarts whenever the pointer count changes, so a lifted finger does not jump.
		dragging = event.getPointerCount() == 1 && action != MotionEvent.ACTION_UP;
		lastX = x;
		lastY = y;
		// While zoomed or pinched the pager must not take the moves as swipes.
		getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
		return true;
	}
}
