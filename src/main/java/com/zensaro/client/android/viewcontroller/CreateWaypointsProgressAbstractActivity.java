/*
 * Base screen for a waypoint-import progress dialog. It inflates the shared layout, finds the
 * cancel button, status text, progress bar and loader image, and prepares the loader's frame
 * animation. On each resume the animation is started by a delayed Handler post of a one-shot
 * AnimationTimer. The waypoint counters start at zero and are not changed here.
 */
package com.zensaro.client.android.viewcontroller;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensaro.client.android.R;

import java.util.TimerTask;

public class CreateWaypointsProgressAbstractActivity extends ApplicationAwareActivity {


	Button okButton;
	protected Button cancelButton;
	protected TextView gpsText;
	/**
	 * rotatingImage and spinnerImage are looked up from the same view id, so both refer to the
	 * same view.
	 */
	protected View rotatingImage;
	protected int foundWaypoints = 0;
	protected int addedWaypoints = 0;
	protected int duplicateWaypoints = 0;
	protected ProgressBar progressBar;
	protected AnimationDrawable spinnerAnimation;
	protected ImageView spinnerImage;
	protected EditText name;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.create_waypoint_from_web_popup_dialog);

		cancelButton = (Button) findViewById(R.id.button_cancel);
		gpsText = (TextView) findViewById(R.id.gps_fix_text);
		rotatingImage = findViewById(R.id.rotating_loader_image);

		progressBar = (ProgressBar) findViewById(R.id.waypoint_import_progressbar);
		spinnerImage = (ImageView) findViewById(R.id.rotating_loader_image);
		// The background has to be set before getBackground() is read. The cast throws
		// ClassCastException if the resource does not yield an AnimationDrawable.
		spinnerImage.setBackgroundResource(R.anim.rotating_loader);
		spinnerAnimation = (AnimationDrawable) spinnerImage.getBackground();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the spinner 100 ms after resume, on the UI thread, rather than directly here.
		new Handler().postDelayed(new AnimationTimer(spinnerAnimation), 100);
	}


	/**
	 * TimerTask implements Runnable, which lets Handler.postDelayed run it; run() starts the
	 * animation once and then cancels the task.
	 */
	protected static class AnimationTimer extends TimerTask {

		AnimationDrawable animation;

		public AnimationTimer(AnimationDrawable animation) {
			this.animation = animation;
		}

		@Override
		public void run() {
			animation.start();
			cancel();
		}
	}
}
