/*
 * Shows three buttons, and each opens its own curtain dialog, while the system back key either
 * closes the open dialog or finishes the activity. The back listener is registered with the host
 * in onStart and removed in onStop, so back presses reach it only while the fragment is started. A
 * click sets isShowingDialog, builds a dialog and attaches a dismiss action, and that action
 * resets the shared state once the dialog closes. The host must be both a TActivity and a
 * MainActivity, or the casts fail.
 */
package net.dalmetia.mr2.material.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.MainActivity;
import net.dalmetia.mr2.material.animation.RippleDrawableCompBat;
import net.dalmetia.mr2.material.tutorial.AboutDialog;
import net.dalmetia.mr2.material.tutorial.CurtainDialog;
import net.dalmetia.mr2.material.tutorial.InfoCurtainDialog;
import net.dalmetia.mr2.material.tutorial.TutorialDialog;

import no.velmetia.transition.TActivity;
import no.velmetia.transition.TFragment;

public class Instructionsfragment extends TFragment {

	/**
	 * Shared by the click handlers, backPressed and the dismiss action; dialog is non-null only
	 * while isShowingDialog is true.
	 */
	private CurtainDialog dialog;
	private boolean isShowingDialog = false;

	/**
	 * Kept in a field so that onStop removes the same instance that onStart added.
	 */
	private TActivity.BackPressListener backPressListener = new TActivity.BackPressListener() {
		@Override
		public void onBackPressed() {
			backPressed();
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		((TActivity) getActivity()).addbackPressedListener(backPressListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		((TActivity) getActivity()).removebackPressedListener(backPressListener);
	}

	@Override
	protected void backPressed() {
		// With a dialog open, back only closes it; the dismiss action then clears the flag, so the
		// next press finishes the activity.
		if (isShowingDialog) {
			dialog.dismissDialog();
		} else {
			getActivity().finish();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.material_fragment_instructionsfragment, container, false);
		View simple = view.findViewById(R.id.simple);
		View advanced = view.findViewById(R.id.advanced);
		View about = view.findViewById(R.id.about);

		RippleDrawableCompBat.createRipple(simple, Color.WHITE);
		RippleDrawableCompBat.createRipple(advanced, Color.WHITE);
		RippleDrawableCompBat.createRipple(about, Color.WHITE);

		simple.setOnClickListener(getSimpleClick());
		advanced.setOnClickListener(getAdvancedClick());
		about.setOnClickListener(getAboutClick());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setCurrentFragmentTag(getTag());
	}

	public View.OnClickListener getSimpleClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag is set before the dialog is built, so a back press from now on goes to
				// the dialog.
				isShowingDialog = true;
				dialog = new TutorialDialog(getActivity(), R.layout.material_tutorial);
				dialog.setDismissAction(getDismissAction());
			}
		};
	}

	public View.OnClickListener getAdvancedClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isShowingDialog = true;
				dialog = new InfoCurtainDialog(getActivity(), R.layout.material_info_curtain_dialog);
				dialog.setDismissAction(getDismissAction());
			}
		};
	}

	public View.OnClickListener getAboutClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isShowingDialog = true;
				dialog = new AboutDialog(getActivity(), R.layout.material_about_curtain_dialog);
				dialog.setDismissAction(getDismissAction());
			}
		};
	}


	/**
	 * Each dialog gets a fresh dismiss action that clears it from the shared state.
	 */
	public CurtainDialog.OnDismissDialog getDismissAction() {
		return new CurtainDialog.OnDismissDialog() {
			@Override
			public void onDismiss() {
				// The action is detached before the reference is dropped, so the closed dialog no
				// longer points back at this fragment.
				dialog.setDismissAction(null);
				dialog = null;
				isShowingDialog = false;
			}
		};
	}
}
