/*
 * Builds a side menu whose four text entries forward a fixed action code to the host activity, and
 * plays a staggered slide-in animation on demand. The host is captured as the listener in onAttach
 * and released in onDetach. onCreateView inflates the layout, stores the eight text and icon
 * views, wires the clicks, adds white burst effects and puts every view on a hardware layer.
 * slideIn reuses those stored views, so it only works after onCreateView has run.
 */
package net.dalmetia.mr2.material.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.disablealarm.circular.LineBurstView;

import no.velmetia.transition.interpolator.QuintOut;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link BehindCurtainMenuFragment.OnMenuInteractionListener} interface
 * to handle interaction events.
 */
public class BehindCurtainMenuFragment extends Fragment {

	/**
	 * Action codes handed to the listener, one for each menu text entry.
	 */
	public static final int ACTION_ALARMS = 0;
	public static final int ACTION_SETTINGS = 1;
	public static final int ACTION_INSTRUCTIONS = 2;
	public static final int ACTION_SHOP = 3;



	/**
	 * Set in onAttach and cleared in onDetach; every click handler checks for null, so clicks
	 * arriving while detached are ignored.
	 */
	private OnMenuInteractionListener mListener;
	/**
	 * These view references stay null until onCreateView assigns them, so setLayerType and slideIn
	 * must not run before it.
	 */
	private View guideText;
	private View settingsText;
	private View ic_settings;
	private View ic_guide;
	private View alarmsText;
	private View ic_alarms;
	private View shopText;
	private View ic_shop;

	public BehindCurtainMenuFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the listener fails here, at attach time, with its own
		// description in the message, rather than later on the first click.
		try {
			mListener = (OnMenuInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.material_fragment_behind_curtain_menu, container, false);

		guideText = view.findViewById(R.id.guideText);
		settingsText = view.findViewById(R.id.settingsText);
		ic_guide = view.findViewById(R.id.ic_guide);
		ic_settings = view.findViewById(R.id.ic_settings);
		alarmsText = view.findViewById(R.id.alarmsText);
		ic_alarms = view.findViewById(R.id.ic_alarms);
		shopText = view.findViewById(R.id.donateText);
		ic_shop = view.findViewById(R.id.ic_donate);

		// Each handler sends only its own constant, so the host tells the entries apart by code,
		// not by view.
		settingsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mListener != null){
					mListener.onFragmentInteraction(ACTION_SETTINGS);
				}
			}
		});

		guideText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mListener != null){
					mListener.onFragmentInteraction(ACTION_INSTRUCTIONS);
				}
			}
		});

		alarmsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mListener != null){
					mListener.onFragmentInteraction(ACTION_ALARMS);
				}
			}
		});

		shopText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mListener != null){
					mListener.onFragmentInteraction(ACTION_SHOP);
				}
			}
		});

		// Each text entry gets a white burst effect tied to its view.
		LineBurstView.createBurst(getActivity(), settingsText, Color.WHITE);
		LineBurstView.createBurst(getActivity(), guideText, Color.WHITE);
		LineBurstView.createBurst(getActivity(), alarmsText, Color.WHITE);
		LineBurstView.createBurst(getActivity(), shopText, Color.WHITE);

		// All eight views moved by slideIn are put on hardware layers here.
		setLayerType();

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	private void setLayerType() {
		guideText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		settingsText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		ic_guide.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		ic_settings.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		alarmsText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		ic_alarms.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		shopText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		ic_shop.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}


	private void animateSlide(View view, long delay, float fromX, float toX) {
		// Setting the start offset right away keeps the view from showing at its resting place
		// during the start delay.
		view.setTranslationX(fromX);

		ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, fromX, toX);
		animator.setDuration(1100);
		animator.setInterpolator(new QuintOut());
		animator.setStartDelay(delay);
		animator.start();
	}

	private void rotate(View view, int delay) {
		// The icon is turned to 90 degrees at once, so it does not show upright while waiting out
		// its delay.
		view.setRotation(90);

		ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION, 90, 0);
		animator.setDuration(1100);
		animator.setInterpolator(new QuintOut());
		animator.setStartDelay(delay);
		animator.start();

	}

	/**
	 * Called by the host to replay the entrance; each row's text and icon share a delay, and the
	 * rows start 100 ms apart.
	 */
	public void slideIn() {

		// Converts 150 dp to pixels: at density 2.0, off is 300 px, so a text starts 300 px to the
		// right and its icon 150 px, both ending at 0 after 1100 ms.
		float off = 150 * getResources().getDisplayMetrics().density;

		animateSlide(alarmsText, 0, off, 0);
		animateSlide(ic_alarms, 0, off / 2, 0);

		animateSlide(settingsText, 100, off, 0);
		animateSlide(ic_settings, 100, off / 2, 0);

		animateSlide(guideText, 200, off, 0);
		animateSlide(ic_guide, 200, off / 2, 0);

		animateSlide(shopText, 300, off, 0);
		animateSlide(ic_shop, 300, off / 2, 0);

		// The icon rotations use the same delays as their rows' slides, so each icon turns while
		// it moves in.
		rotate(ic_alarms, 0);
		rotate(ic_settings, 100);
		rotate(ic_guide, 200);
		rotate(ic_shop, 300);

	}


	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnMenuInteractionListener {
		/**
		 * Receives one of the ACTION_ constants above.
		 */
		public void onFragmentInteraction(int action);
	}

}
