// Stand-in for the ad library: this class shows no ad.
package com.mivorio.dev653890.app649150;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * No ad is loaded: {@link #showAd} empties and hides the ad container,
 * {@link #resume()} does nothing.
 */
final class AdManager
{
	/**
	 * Private, so the class is never instantiated; both members are static.
	 */
	private AdManager()
	{
	}

	static void showAd(final Activity activity, final LinearLayout container)
	{
		if (container != null)
		{
			// The container is emptied before it is hidden, so no child view from an earlier call
			// stays attached; a null container is skipped.
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	static void resume()
	{
	}
}
