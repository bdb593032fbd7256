package com.zendavel.qsync.common.backgroundtask;

import android.content.Context;
import android.view.View;

/**
 * Draws one background task into a list row (draw) or a detail dialog (drawDetail). setContext and
 * setView come first.
 */
public interface BackgroundTaskItemDrawer {
	void setContext(Context context);

	void setView(View view);

	View draw();

	View drawDetail();
}
