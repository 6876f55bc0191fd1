package com.androidsx.rateme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Stand-in for the rate-me library's dialog (built in code): a rating bar, then Rate (the store
 * page, or a feedback mail for a low rating when enabled) and Share; each reports to the listener.
 */
public class RateMeDialog extends DialogFragment {
	private static final String PACKAGE = "package", HEADER = "header", BODY = "body", TEXT = "text",
			RATE = "rate", RATE_PRESSED = "rate_pressed", ICON = "icon", EMAIL = "email", SHARE = "share";
	private static final float HIGH_RATING = 4;

	public enum RateMeAction {
		HIGH_RATING_WENT_TO_GOOGLE_PLAY, LOW_RATING_WENT_TO_GOOGLE_PLAY, LOW_RATING_GAVE_FEEDBACK, SHARED_APP, DISMISSED
	}

	public interface RateMeOnActionListener {
		void onHandleRateMeAction(RateMeAction action, float rating);
	}

	/** Not kept when the system recreates the dialog. */
	private RateMeOnActionListener listener;
	private RatingBar ratingBar;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final Context context = getActivity();
		final String email = args.getString(EMAIL);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(args.getInt(BODY));

		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setBackgroundColor(args.getInt(HEADER));
		if (args.getInt(ICON) != 0) {
			ImageView icon = new ImageView(context);
			icon.setImageResource(args.getInt(ICON));
			header.addView(icon);
		}
		TextView title = new TextView(context);
		title.setText("Rate this app");
		title.setTextColor(args.getInt(TEXT, Color.BLACK));
		header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button close = new Button(context);
		close.setText("\u00d7");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().cancel();
			}
		});
		header.addView(close);
		root.addView(header);

		TextView body = new TextView(context);
		body.setText("If you enjoy using this app, please take a moment to rate it.");
		body.setTextColor(args.getInt(TEXT, Color.BLACK));
		root.addView(body);
		ratingBar = new RatingBar(context);
		ratingBar.setNumStars(5);
		ratingBar.setStepSize(1);
		LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		wrap.gravity = Gravity.CENTER_HORIZONTAL;
		root.addView(ratingBar, wrap);

		final Button rate = new Button(context);
		rate.setText("Rate");
		rate.setEnabled(false);
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(args.getInt(RATE_PRESSED)));
		background.addState(new int[0], new ColorDrawable(args.getInt(RATE)));
		rate.setBackgroundDrawable(background);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
				rate.setEnabled(rating > 0);
				rate.setText(rating < HIGH_RATING && email != null ? "Send feedback" : "Rate");
			}
		});
		rate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RateMeAction action;
				if (ratingBar.getRating() < HIGH_RATING && email != null) {
					startActivity(Intent.createChooser(
							new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)), "Send feedback"));
					action = RateMeAction.LOW_RATING_GAVE_FEEDBACK;
				} else {
					String pkg = args.getString(PACKAGE);
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playUrl(pkg))));
					}
					action = ratingBar.getRating() < HIGH_RATING ? RateMeAction.LOW_RATING_WENT_TO_GOOGLE_PLAY
							: RateMeAction.HIGH_RATING_WENT_TO_GOOGLE_PLAY;
				}
				RateMeDialogTimer.setOptOut(context);
				report(action);
			}
		});
		root.addView(rate);

		if (args.getBoolean(SHARE)) {
			Button share = new Button(context);
			share.setText("Share");
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
							.putExtra(Intent.EXTRA_TEXT, playUrl(args.getString(PACKAGE)));
					startActivity(Intent.createChooser(send, "Share"));
					report(RateMeAction.SHARED_APP);
				}
			});
			root.addView(share);
		}
		return new AlertDialog.Builder(context).setView(root).create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		RateMeDialogTimer.setOptOut(getActivity());
		if (listener != null) {
			listener.onHandleRateMeAction(RateMeAction.DISMISSED, ratingBar.getRating());
		}
	}

	private static String playUrl(String pkg) {
		return "https://play.google.com/store/apps/details?id=" + pkg;
	}

	private void report(RateMeAction action) {
		if (listener != null) {
			listener.onHandleRateMeAction(action, ratingBar.getRating());
		}
		dismiss();
	}

	public static class Builder {
		private final Bundle args = new Bundle();
		private RateMeOnActionListener listener;

		public Builder(String packageName) {
			args.putString(PACKAGE, packageName);
		}

		public Builder setHeaderBackgroundColor(int color) {
			args.putInt(HEADER, color);
			return this;
		}

		public Builder setBodyBackgroundColor(int color) {
			args.putInt(BODY, color);
			return this;
		}

		public Builder setBodyTextColor(int color) {
			args.putInt(TEXT, color);
			return this;
		}

		public Builder enableFeedbackByEmail(String email) {
			args.putString(EMAIL, email);
			return this;
		}

		public Builder showAppIcon(int iconRes) {
			args.putInt(ICON, iconRes);
			return this;
		}

		public Builder setShowShareButton(boolean show) {
			args.putBoolean(SHARE, show);
			return this;
		}

		public Builder setRateButtonBackgroundColor(int color) {
			args.putInt(RATE, color);
			return this;
		}

		public Builder setRateButtonPressedBackgroundColor(int color) {
			args.putInt(RATE_PRESSED, color);
			return this;
		}

		public Builder setOnActionListener(RateMeOnActionListener listener) {
			this.listener = listener;
			return this;
		}

		public RateMeDialog build() {
			RateMeDialog dialog = new RateMeDialog();
			dialog.setArguments(new Bundle(args));
			dialog.listener = listener;
			return dialog;
		}
	}
}
