// Stand-in for the ShowcaseView library: com.espian.showcaseview.ShowcaseViews (that library is not served by any registry).
package com.espian.showcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ShowcaseView library's ShowcaseViews: showcases several views one after
 * another, each in a ShowcaseView that lays the given template layout (any root) behind its title,
 * text and button. Hiding one shows the next; hiding the last one tells the listener that the
 * walkthrough was acknowledged.
 */
public class ShowcaseViews {

	public interface OnShowcaseAcknowledged {
		void onShowCaseAcknowledged(ShowcaseView showcaseView);
	}

	public static class ItemViewProperties {
		final int id;
		final int titleResId;
		final int messageResId;
		final float scale;

		public ItemViewProperties(int id, int titleResId, int messageResId, float scale) {
			this.id = id;
			this.titleResId = titleResId;
			this.messageResId = messageResId;
			this.scale = scale;
		}
	}

	private final Activity activity;
	private final int showcaseTemplateId;
	private final OnShowcaseAcknowledged acknowledgedListener;
	private final List<ItemViewProperties> items = new ArrayList<ItemViewProperties>();

	public ShowcaseViews(Activity activity, int showcaseTemplateLayout,
			OnShowcaseAcknowledged acknowledgedListener) {
		this.activity = activity;
		this.showcaseTemplateId = showcaseTemplateLayout;
		this.acknowledgedListener = acknowledgedListener;
	}

	public void addView(ItemViewProperties properties) {
		items.add(properties);
	}

	public void show() {
		showItem(0);
	}

	private void showItem(final int index) {
		ItemViewProperties item = items.get(index);
		ShowcaseView showcaseView = new ShowcaseView(activity);
		showcaseView.addView(activity.getLayoutInflater().inflate(showcaseTemplateId, showcaseView, false), 0);
		showcaseView.setTarget(item.id);
		showcaseView.setShowcaseIndicatorScale(item.scale);
		showcaseView.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
			@Override
			public void onShowcaseViewHide(ShowcaseView showcaseView) {
				if (index + 1 < items.size()) {
					showItem(index + 1);
				} else {
					acknowledgedListener.onShowCaseAcknowledged(showcaseView);
				}
			}

			@Override
			public void onShowcaseViewShow(ShowcaseView showcaseView) {
			}
		});
		ShowcaseView.insert(showcaseView, activity, activity.getString(item.titleResId),
				activity.getString(item.messageResId), new ShowcaseView.ConfigOptions());
	}
}
