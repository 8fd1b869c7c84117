package com.mibetor.buddhistsongs1;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * The player's options dialog. Its buttons name the activity's handlers through android:onClick,
 * so the dialog must be built on the activity's own context.
 */
public class OptionsMenu {

	private static Dialog dialog;

	public static void launchOptionsMenu(Context context) {
		closeDialog();
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.options_menu);
		dialog.show();
	}

	public static void closeDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}
}
