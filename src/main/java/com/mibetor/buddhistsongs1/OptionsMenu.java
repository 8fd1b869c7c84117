/*
 * Keeps at most one options dialog alive, in a static field. Each launch first closes any earlier
 * dialog, and closeDialog dismisses the dialog and forgets it.
 */
package com.mibetor.buddhistsongs1;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import com.mibetor.buddhistsongs1.Medi.MusicActivity;

/**
 * The player's options dialog. Its buttons name the activity's handlers through android:onClick,
 * so the dialog must be built on the activity's own context. Backing out of it closes it through
 * the activity's CloseOptionsMenu, which resumes the playback that opening it paused.
 */
public class OptionsMenu {

	/**
	 * Static so that closeDialog can be reached without an instance. It keeps the last dialog, and
	 * so its context, referenced until closeDialog runs.
	 */
	private static Dialog dialog;

	public static void launchOptionsMenu(final Context context) {
		closeDialog();
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.options_menu);
		// Only a cancel (back or an outside touch) calls this; dismiss() from closeDialog does
		// not. The cast needs the context to be a MusicActivity, or it throws ClassCastException
		// when the dialog is cancelled.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				((MusicActivity) context).CloseOptionsMenu();
			}
		});
		dialog.show();
	}

	public static void closeDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// The field is cleared even when the dialog is already hidden, so the next launch
			// always starts fresh.
			dialog = null;
		}
	}
}
