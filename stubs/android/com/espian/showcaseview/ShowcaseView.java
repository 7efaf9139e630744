// Stand-in for the ShowcaseView library: com.espian.showcaseview.ShowcaseView (that library is not served by any registry).
package com.espian.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ShowcaseView library's ShowcaseView: a dimmed overlay over the whole window
 * (added to the decor view) that rings the showcased point and shows a title, a text and an OK
 * button that hides it. Touches outside the button pass through to the window below.
 */
public class ShowcaseView extends FrameLayout {

	/** An action bar item: the showcased point is the centre of the item's view. */
	public static final int ITEM_ACTION_ITEM = 3;

	public static class ConfigOptions {
		public boolean hideOnClickOutside = false;
	}

	public interface OnShowcaseEventListener {
		void onShowcaseViewHide(ShowcaseView showcaseView);

		void onShowcaseViewShow(ShowcaseView showcaseView);
	}

	private final TextView titleView;
	private final TextView textView;
	private final View hand;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ConfigOptions options = new ConfigOptions();
	private OnShowcaseEventListener listener;
	private int targetId;
	private float showcaseX = -1;
	private float showcaseY = -1;
	private float scale = 1f;

	public ShowcaseView(Context context) {
		super(context);
		setWillNotDraw(false);
		setBackgroundColor(0xb0000000);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(24);
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(16);
		Button button = new Button(context);
		button.setText(android.R.string.ok);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		box.addView(titleView);
		box.addView(textView);
		box.addView(button);
		addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		GradientDrawable dot = new GradientDrawable();
		dot.setShape(GradientDrawable.OVAL);
		dot.setColor(Color.WHITE);
		hand = new View(context);
		hand.setBackground(dot);
		hand.setVisibility(GONE);
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		addView(hand, new LayoutParams(size, size));
	}

	/** Showcases the view with the given id, looked up in the activity's window. */
	public static ShowcaseView insertShowcaseView(int viewId, Activity activity, String title,
			String detail, ConfigOptions options) {
		ShowcaseView showcaseView = new ShowcaseView(activity);
		showcaseView.targetId = viewId;
		insert(showcaseView, activity, title, detail, options);
		return showcaseView;
	}

	/** Showcases the point (x, y) of the window. */
	public static ShowcaseView insertShowcaseView(float x, float y, Activity activity, String title,
			String detail, ConfigOptions options) {
		ShowcaseView showcaseView = new ShowcaseView(activity);
		showcaseView.showcaseX = x;
		showcaseView.showcaseY = y;
		insert(showcaseView, activity, title, detail, options);
		return showcaseView;
	}

	/** Only ITEM_ACTION_ITEM is used: the action bar item view carries the item's id. */
	public static ShowcaseView insertShowcaseViewWithType(int type, int itemId, Activity activity,
			String title, String detail, ConfigOptions options) {
		return insertShowcaseView(itemId, activity, title, detail, options);
	}

	static void insert(ShowcaseView showcaseView, Activity activity, String title, String detail,
			ConfigOptions options) {
		showcaseView.titleView.setText(title);
		showcaseView.textView.setText(detail);
		showcaseView.options = options;
		((ViewGroup) activity.getWindow().getDecorView()).addView(showcaseView);
	}

	void setTarget(int viewId) {
		targetId = viewId;
	}

	public void setShowcaseIndicatorScale(float scaleMultiplier) {
		scale = scaleMultiplier;
		invalidate();
	}

	public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
		this.listener = listener;
	}

	public void hide() {
		setVisibility(GONE);
		if (listener != null) {
			listener.onShowcaseViewHide(this);
		}
	}

	/** Moves a dot from the start offset to the end offset, both relative to the showcased point. */
	public void animateGesture(float offsetStartX, float offsetStartY, float offsetEndX, float offsetEndY) {
		updateShowcasePoint();
		float half = hand.getLayoutParams().width / 2f;
		hand.setVisibility(VISIBLE);
		hand.setTranslationX(showcaseX + offsetStartX - half);
		hand.setTranslationY(showcaseY + offsetStartY - half);
		hand.animate().translationX(showcaseX + offsetEndX - half)
				.translationY(showcaseY + offsetEndY - half).setDuration(1000);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (options.hideOnClickOutside && event.getAction() == MotionEvent.ACTION_UP) {
			hide();
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		updateShowcasePoint();
		if (showcaseX >= 0 && showcaseY >= 0) {
			canvas.drawCircle(showcaseX, showcaseY,
					94 * getResources().getDisplayMetrics().density * scale, ringPaint);
		}
	}

	/** A showcased view is looked up again each time, as it may be laid out (or created) later. */
	private void updateShowcasePoint() {
		View target = targetId == 0 ? null : getRootView().findViewById(targetId);
		if (target != null) {
			int[] targetLocation = new int[2];
			int[] location = new int[2];
			target.getLocationInWindow(targetLocation);
			getLocationInWindow(location);
			showcaseX = targetLocation[0] - location[0] + target.getWidth() / 2f;
			showcaseY = targetLocation[1] - location[1] + target.getHeight() / 2f;
		}
	}
}
