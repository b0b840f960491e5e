package net.dalmetia.mr2.material.disablealarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.disablealarm.circular.LineBurstView;

/**
 * Adds a ZBar camera view behind the activity layout and checks each scan against the ringing
 * alarm's code.
 */
public class AlarmBarcodeScanner {

	/**
	 * Scans 1 to 7 that don't match are rejected. Once the counter reaches 7, the 8th scan is
	 * accepted whatever it contains.
	 */
	public static final int MAX_NUMBER_OF_WRONG_SCANS_BEFORE_AUTO_DISABLE = 7;
	protected        ZBarScannerView scannerView;
	private          Activity        activity;
	int numberOgTimesWrongCodeScanned = 0;

	public AlarmBarcodeScanner (Activity activity) {
		this.activity = activity;
	}

	/**
	 * Displays an dialog to the user, telling her that the barcode was not accepted.
	 *
	 * @param code
	 * @param currentRingingAlarm
	 */
	private void displayWrongBarcodeMessage (String code, CurrentRingingAlarm currentRingingAlarm) {
        Crashlytics.log(Log.DEBUG, "MR2", "codescan error " + currentRingingAlarm.seqItem.scannedCode + " vs " + code);
		tellUserAboutWrongBarCode(currentRingingAlarm);
	}

	/**
	 * Initialize the flash button
	 */
	private void intitFlashLight () {
		final ToggleButton flashView = (ToggleButton) activity.findViewById(R.id.flashLightToggle);
		LineBurstView.createBurst(activity, flashView, activity.getResources().getColor(R.color.magneta_light));

		flashView.setVisibility(View.VISIBLE);
		ObjectAnimator.ofFloat(flashView, View.ALPHA, 0, 1).setDuration(230).start();

		flashView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// On devices without a flash, the toggle failure is logged rather than allowed to
				// crash the screen.
				try {
					scannerView.toggleFlash();
				} catch ( Exception e ) {
					Crashlytics.logException( new Exception( "Prevented crash due to non Flashlight support" ) );
				}
			}
		});
	}

	/**
	 * Check if the scanned code should be rejected. After too many wrong scans, any code is accepted.
	 *
	 * @param codeString scanned
	 * @param currentRingingAlarm to check against
	 * @return true if the code does not match and the wrong scan limit is not reached, else false
	 */
	private boolean isScannedCodeInvalid (String codeString, CurrentRingingAlarm currentRingingAlarm) {
		// A matching code is always accepted. A wrong code is accepted only after the limit is
		// reached.
		return !currentRingingAlarm.isScannedCodeValid(codeString) &&
				numberOgTimesWrongCodeScanned < MAX_NUMBER_OF_WRONG_SCANS_BEFORE_AUTO_DISABLE;
	}

	/**
	 * Init the barcode scanner view and add it to the view. Attach a callback to listen for scans.
	 *
	 * @param scanResultListener
	 */
	public void doScan (final CurrentRingingAlarm currentRingingAlarm, final ScanResultListener scanResultListener) {

        scannerView = new ZBarScannerView(activity);

		// add ScannerView below the rest of the layout
		ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
		// Index 0 puts the scanner beneath the existing content, so the layout draws on top of the
		// camera preview.
		rootView.addView(scannerView, 0);

		scannerView.setResultHandler(new ZBarScannerView.ResultHandler() {
			@Override
			public void handleResult(Result result) {

				String codeString = result.getContents();

				// Results with null contents are ignored.
				if (codeString != null) {

					if ( isScannedCodeInvalid(codeString, currentRingingAlarm) ) {
						displayWrongBarcodeMessage(codeString, currentRingingAlarm);

						// Scanning resumes after a rejected code so the user can try again.
						scannerView.resumeCameraPreview(this);

					} else { // The scanned code is ok.
						scanResultListener.onScanSuccess();
						scannerView.stopCamera();

						removeFlashButton();
					}
				}
			}
		});

    	scannerView.setAutoFocus(true);
		scannerView.startCamera();

		intitFlashLight();

		// Fades the scanner in over 250 ms, starting after a 200 ms delay.
		scannerView.setAlpha(0);
		scannerView.animate().setStartDelay(200).alpha(1).setDuration(250).start();
	}

	public ZBarScannerView getScannerView () {
		return scannerView;
	}

	public void onPause() {
		// onPause can arrive before doScan has created the view.
		if (scannerView != null) {
			scannerView.stopCamera();
		}
	}

	/**
	 * Remove the flash button when scanner is not needed anymore.
	 */
	protected void removeFlashButton() {
		final ToggleButton flashView = (ToggleButton) activity.findViewById(R.id.flashLightToggle);
		ObjectAnimator animator = ObjectAnimator.ofFloat(flashView, View.ALPHA, 1, 0).setDuration(230);
		animator.start();
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				super.onAnimationEnd(animator);
				flashView.setVisibility(View.GONE);
			}
		});
		// The listener is cleared at once, so toggles made during the fade-out no longer reach
		// scannerView.
		flashView.setOnCheckedChangeListener(null);
	}

	/**
	 * Show an alert to the user. Tell her that her barcode was not acceptable.
	 *
	 * @param currentRingingAlarm the alarm used when scanning
	 */
	protected void tellUserAboutWrongBarCode (CurrentRingingAlarm currentRingingAlarm) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setMessage(currentRingingAlarm.getTryAgainTextWhenScanningCode(numberOgTimesWrongCodeScanned, MAX_NUMBER_OF_WRONG_SCANS_BEFORE_AUTO_DISABLE))
					.setCancelable(false)
					.setPositiveButton("OK", null);
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();

		// The count goes up after the message is built, so the first rejection shows the message
		// for 0 earlier wrong scans.
		numberOgTimesWrongCodeScanned++;
	}

	public static interface ScanResultListener {
		public void onScanSuccess();
	}

}
