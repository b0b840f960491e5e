/*
 * Drives the animated visuals of the alarm turn-off screen. It inflates the layout, wires the moon
 * scene's snooze and turn-off callbacks and the finish button to the caller's listener, and plays
 * the transitions between stages. initVisuals must run first, because it sets the moonScene,
 * grainView and alarmNameView fields that the other animation methods use. enterAnimateScanner
 * clears the moon for the barcode scanner. showEndScreenVisuals plays the final burst, removes the
 * scanner after a delay and animates the good-morning texts in. A shared Handler schedules the
 * repeating tip fades and the delayed scanner removal.
 */
package net.dalmetia.mr2.material.disablealarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.material.disablealarm.circular.CircleBurstView;

import no.velmetia.transition.interpolator.QuintOut;

public class AlarmTurnOffScreenVisuals {

	private final TurnOffAlarmSequenceActivityHugeAss activity;
	GrainView grainView;
	private TextView alarmNameView;

	MoonScene moonScene;

	/**
	 * Bound to the Looper of the thread that builds this object, so that thread must have one, and
	 * posted runnables run on it.
	 */
	Handler handler = new Handler();

	Runnable fadeRunnable;

	public AlarmTurnOffScreenVisuals(TurnOffAlarmSequenceActivityHugeAss activity) {
		this.activity = activity;

		// Each run fades both arrow pairs and then reposts itself through runFadeAnims, so once
		// first posted it repeats every 1300 ms.
		fadeRunnable = new Runnable() {
			@Override
			public void run() {
				startAnimatingTip(R.id.snoozetipText, R.id.arr1, R.id.arr2, 0);
				startAnimatingTip(R.id.to_tipText, R.id.to_arr1, R.id.to_arr2, 0);

				runFadeAnims();
			}
		};
	}

	private void runFadeAnims () {
		// Posts the same Runnable instance each time, so a single removeCallbacks with that
		// instance cancels the loop.
		handler.postDelayed(getFadeRunnable(), 1300);
	}

	void animateAlarmNameOut () {
		// 200 is in density-independent units: on a density 2.0 screen the name slides 400 px down
		// over 300 ms.
		alarmNameView.animate().translationY(200 * activity.getResources().getDisplayMetrics().density).setDuration(300).start();
	}

	void animateGrainOut() {
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(grainView, View.ALPHA, 1, 0).setDuration(1000);
		objectAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				super.onAnimationEnd(animator);
				// Hidden only once the 1000 ms fade to alpha 0 has finished, so the fade stays
				// visible.
				grainView.setVisibility(View.GONE);
			}
		});
		objectAnimator.start();
	}

	void animateInRecursive () {

		ViewGroup goodMorningContainer = ( ( ViewGroup )activity.findViewById( R.id.good_morning ) );
		goodMorningContainer.setVisibility( View.VISIBLE );

		long delay = 2200;
		long doublingTimeSpan = 60;

		for ( int ii = 0; ii < goodMorningContainer.getChildCount(); ii++ ) {

			final View tv = goodMorningContainer.getChildAt( ii );
			// A hardware layer lets the translate and scale animations run without redrawing the
			// view's content on each frame.
			tv.setLayerType( View.LAYER_TYPE_HARDWARE, null );

			// Set before the delayed animator starts, so that during the 2200 ms wait the child
			// sits one moon-scene height below its place instead of showing at its final position.
			tv.setTranslationY( moonScene.getHeight() );
			final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat( tv, View.TRANSLATION_Y, moonScene.getHeight(), 0 );
			objectAnimator.setDuration( 1200 );
			objectAnimator.setStartDelay( delay );
			objectAnimator.setInterpolator( new QuintOut() );
			objectAnimator.start();

			// The delay grows by 60 ms before the scale animators, so each child starts scaling 60
			// ms after it starts rising, just as the next child starts rising: child 0 rises at
			// 2200 ms and scales at 2260 ms, and child 1 rises at 2260 ms and scales at 2320 ms.
			delay += doublingTimeSpan;

			// scalex in
			final ObjectAnimator objectAnimatorScaleX = ObjectAnimator.ofFloat( tv, View.SCALE_X, -2, 1 );
			objectAnimatorScaleX.setDuration( 1200 );
			objectAnimatorScaleX.setStartDelay( delay );
			objectAnimatorScaleX.setInterpolator( new QuintOut() );
			objectAnimatorScaleX.start();

			// scaley in
			final ObjectAnimator objectAnimatorScaleY = ObjectAnimator.ofFloat( tv, View.SCALE_Y, -2, 1 );
			objectAnimatorScaleY.setDuration( 1200 );
			objectAnimatorScaleY.setStartDelay( delay );
			objectAnimatorScaleY.setInterpolator( new QuintOut() );
			objectAnimatorScaleY.start();
		}
	}

	void animateToEndScreen () {
		animateGrainOut();
		animateAlarmNameOut();

		getMoonScene().showBrightCouds();

		// The turn-off tip and its two arrows are hidden at once rather than faded.
		activity.findViewById( R.id.to_tipText ).setVisibility( View.GONE );
		activity.findViewById( R.id.to_arr1 ).setVisibility( View.GONE );
		activity.findViewById( R.id.to_arr2 ).setVisibility( View.GONE );
	}

	/**
	 * Fade the view to partial transparency
	 *
	 * @param view
	 * @param startDelay
	 */
	void animateView( View view, int startDelay ) {
		// Each call starts from full opacity, so every run of the fade loop snaps the arrow back
		// to 1 and fades it again to 0.4.
		ObjectAnimator animatorTipArr = ObjectAnimator.ofFloat( view, View.ALPHA, 1f, 0.4f ).setDuration( 1000 );
		animatorTipArr.setStartDelay( startDelay );
		animatorTipArr.start();
	}

	/**
	 * When going over to activate the barcode scanner, this method will be called.
	 * Animate moon out. Hide moon view
	 */
	public void enterAnimateScanner( final AnimatorListenerAdapter onAnimEnd ) {

		animateGrainOut();
		animateAlarmNameOut();
		// The caller's listener is invoked only after the moon view has been hidden, so code run
		// in onAnimEnd finds it already gone.
		getMoonScene().doCircularOut(new AnimatorListenerAdapter() {
				  @Override
				  public void onAnimationEnd(Animator animation) {
					  getMoonScene().hideView();

					  onAnimEnd.onAnimationEnd(animation);
				  }
		  }
		);
	}

	public Runnable getFadeRunnable () {
		return fadeRunnable;
	}

	public GrainView getGrainView() {
		return grainView;
	}

	public MoonScene getMoonScene() {
		return moonScene;
	}

	/**
	 * Init the Visuals
	 *
	 * @param alarmData              the alarm that is rigning
	 * @param onAlarmInteractionListener set what should happen on scolling actions
	 */
	public void initVisuals(final AlarmData alarmData, final TurnOffAlarmSequenceActivityHugeAss.OnAlarmInteractionListener onAlarmInteractionListener) {

		// The black background and the content view are set first, since every findViewById below
		// needs the inflated layout.
		activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		activity.setContentView(R.layout.material_activity_turn_off_alarm);

		setMoonScene( ( MoonScene )activity.findViewById( R.id.moonscene) );
		setGrainView( ( GrainView )activity.findViewById( R.id.grain ) );

		alarmNameView = (TextView) activity.findViewById(R.id.alarm_name);


		getMoonScene().setLayerType(View.LAYER_TYPE_HARDWARE, null);

		// Adapts MoonScene's callbacks to the caller's listener, forwarding snooze and turn-off
		// unchanged.
		getMoonScene().setOnAlarmInteractionListener(new MoonScene.OnAlarmInteractionListener() {
			@Override
			public void onAlarmTurnedOff() {
				onAlarmInteractionListener.onAlarmTurnedOff();
			}

			@Override
			public void onSnooze() {
				onAlarmInteractionListener.onSnooze();
			}
		});
		getMoonScene().setSnoozeView(activity.findViewById(R.id.snooze_tip));
		getMoonScene().setTurnOffView(activity.findViewById(R.id.turn_off_tip));

		activity.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAlarmInteractionListener.onFinishButtonClicked();
			}
		});
	}

	/**
	 * Show the description of the current alarm step.
	 *
	 * @param alarmName
	 */
	public void publishAlarmStepDescription( final String alarmName ) {
		alarmNameView.setText( alarmName );
	}

	public void setGrainView(GrainView grainView) {
		this.grainView = grainView;
	}

	public void setMoonScene(MoonScene moonScene) {
		this.moonScene = moonScene;
	}

	void showEndScreenVisuals( AlarmSequenceItemData.TurnOffMethod turnOffMethod, ZBarScannerView scannerView ) {
		getMoonScene().turnOffAlarm();
		animateToEndScreen();

		ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
		// Added without an index, so it becomes the last child of the content root and draws over
		// the other children there.
		rootView.addView( new CircleBurstView( activity ) );

		// Only the scan method has a scanner view to clear; after 1500 ms it is detached from its
		// parent, and the moon, hidden by enterAnimateScanner, is shown again.
		if ( turnOffMethod == AlarmSequenceItemData.TurnOffMethod.SCAN ) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ViewGroup parent = (ViewGroup) scannerView.getParent();
					parent.removeView( scannerView );

					getMoonScene().setVisibility( View.VISIBLE );
				}
			}, 1500);
		}

		// Started last, but its 2200 ms start delay places the good-morning texts after the burst
		// and after the 1500 ms scanner removal.
		animateInRecursive();
	}

	void startAnimatingTip( int tipId1, int arrowId1, int arrowId2, int startDelay ) {

		View tipArr1 = activity.findViewById( arrowId1 );
		// With startDelay 0 the two arrows start fading at 100 ms and 200 ms, a 100 ms stagger.
		animateView(tipArr1, startDelay + 100);

		View tipArr2 = activity.findViewById( arrowId2 );
		animateView( tipArr2, startDelay + 200 );
	}
}
