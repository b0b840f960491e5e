/*
 * Builds one alarm row as a RelativeLayout that holds a collapsed summary view and a hidden
 * expanded editing view, and animates between the two. Both child holders report edits through an
 * OnUINeedsToStoreListener from onUiRequestToStoreAlarmData. needsToStore writes the alarm through
 * MRAlarmManager, reschedules the next alarm and tells the AlarmDataChangedListener, while
 * needsToRepublishUI pushes the data back into both views. publish fills the views. Tapping the
 * summary expands the row, save collapses it, and delete blurs and shrinks the editor and then
 * detaches the whole row from its parent.
 */
package net.dalmetia.mr2.material.viewholders;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.material.animation.CircularRevealHelper;
import net.dalmetia.mr2.material.animation.ExpandAnimHelper;
import net.dalmetia.mr2.material.animation.RippleDrawableCompBat;
import net.dalmetia.mr2.material.utils.SDKVersionHelper;

import no.velmetia.stackblur.BlurBehindView;
import no.velmetia.transition.interpolator.QuintOut;

/**
 * Class contains an entire alarm instance in UI-form.
 * Also contains all callbacks and UI-operators to
 * make sure the UI works as it should.
 */
public class AlarmViewHolder {

    String fragmentTag;
    RelativeLayout rootContainer;
    AlarmViewExpandedHolder expandedViewHolder;
    CollapsedViewHolder collapsedViewHolder;
    public ViewGroup expandedView;
    ViewGroup collapsedView;
    /**
     * Set by circularReveal and read by the container's onDraw on every draw; while it is null, no
     * clipping happens.
     */
    CircularRevealHelper circularReval;
    /**
     * Assigned after the views are built, which is early enough because it is read only when a
     * change is stored.
     */
    AlarmDataChangedListener alarmDataChangedListener;

    /**
     * Order matters here: initExpandAnimations looks up collapsedView and expandedView, which
     * createView must already have inflated.
     */
    public AlarmViewHolder(Context context, String fragmentTag, AlarmDataChangedListener listener) {
        this.rootContainer = createView(context, fragmentTag);
        this.alarmDataChangedListener = listener;
        initExpandAnimations();
    }

    private void createContainer(Context context) {
        // The anonymous subclass lets the container clip its own drawing to the reveal path while
        // a circular reveal is in progress.
        rootContainer = new RelativeLayout(context){
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                // Clipping applies only while a helper exists, reports itself running and the
                // platform supports clipPath; otherwise the container draws as usual.
                if (   circularReval != null
                    && circularReval.isRunning()
                    && SDKVersionHelper.isClipPathSupported()){
                            // The whole container is filled white first; the clip set next then
                            // limits what is drawn later on this canvas during the same pass.
                            canvas.drawColor(Color.WHITE); // draw white background
                            canvas.clipPath(circularReval.getClipPath());
                }

            }
        };
    }

    private RelativeLayout createView(Context context, String fragmentTag) {
        this.fragmentTag = fragmentTag;
        createContainer(context);
        // Every row uses the same view ids, so the rows take no part in the fragment's saved view
        // state; otherwise one row's values would be restored into all of them.
        rootContainer.setSaveFromParentEnabled(false);
        initCollapsedView(context);
        initExpandedView(context);
        return rootContainer;
    }

    private void initCollapsedView(Context context) {
        // Inflated without a parent so it can be added by hand as the container's first child.
        collapsedView = (ViewGroup) LayoutInflater.from(context).
                                    inflate(R.layout.material_alarm_collapsed_view, null,false);
        collapsedViewHolder = new CollapsedViewHolder(collapsedView, onUiRequestToStoreAlarmData());
                                    rootContainer.addView(collapsedView);
        RippleDrawableCompBat.createRipple(collapsedView, rootContainer.getResources().getColor(R.color.magneta));
    }

    private void initExpandAnimations() {
        // Tapping the summary expands the editor, and the save button inside the editor collapses
        // it again.
        collapsedView.setOnClickListener(getEditAlarmClickListener());
        expandedView.findViewById(R.id.save).setOnClickListener(getSaveClickListener());

        RippleDrawableCompBat.createRipple(expandedView.findViewById(R.id.save), Color.WHITE);
    }

    private void initExpandedView(Context context) {
        expandedView = (ViewGroup) LayoutInflater.from(context)
                                                 .inflate(R.layout.material_alarm_expanded_edit_view,null,false);
        // Starts hidden so a new row shows only its summary; isOpen reads this visibility.
        expandedView.setVisibility(View.GONE);
        rootContainer.addView(expandedView);
        // The editor gets its own store listener, built the same way as the summary's, so edits
        // from either view take one path.
        expandedViewHolder = new AlarmViewExpandedHolder(expandedView, fragmentTag, onUiRequestToStoreAlarmData());
    }

    private OnUINeedsToStoreListener onUiRequestToStoreAlarmData() {
        // Each call returns a new listener, but every one routes back into this holder's methods.
        return new OnUINeedsToStoreListener() {
            @Override
            public void needsToStore(AlarmData alarmData, long alarmId) {
                updateAlarmDataInTheAlarmDatabase(alarmData, alarmId);
            }

            @Override
            public void needsToRepublishUI(final AlarmData alarmData, final long alarmId) {
                publish(alarmData,alarmId);
            }
        };
    }

    private void updateAlarmDataInTheAlarmDatabase(AlarmData alarmData, long alarmId) {
        // Storing comes first so that SetNextAlarm, which takes only a context, schedules from the
        // updated data; the change listener is told last.
        MRAlarmManager.UpdateAlarm(MRApp.appContext, alarmData, alarmId);
        MRAlarmManager.SetNextAlarm(MRApp.appContext);
        alarmDataChangedListener.onAlarmDataChanged();
    }

    public void circularReveal(View revealFrom, float x, float y){
        // Each reveal replaces the previous helper, so onDraw always clips to the path of the
        // latest reveal.
        circularReval = new CircularRevealHelper(collapsedView, expandedView, rootContainer);
        circularReval.circularReveal(revealFrom, x, y);
    }

    /**
     * Close this alarm editing view.
     */
    public void closeAlarm() {
        // Reuses the save listener's collapse animation; that listener never reads its view
        // argument, so null is passed.
        getSaveClickListener().onClick(null);
    }

    public void closeDialog() {
        expandedViewHolder.closeDialog();
    }

    public View.OnClickListener getDeleteOnclickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // A fresh overlay is made for each delete tap and is removed again in
                // removeThisView.
                final BlurBehindView blurView = new BlurBehindView(rootContainer.getContext());
                blurView.setSizeDivider(5);
                blurView.setBlur(0);
                blurView.setUpdateMode(BlurBehindView.UPDATE_CONTINUOUSLY);

                // The summary is removed first, so only the editor and the blur overlay remain
                // during the exit animation.
                rootContainer.removeView(collapsedView);

                // Added at the last index so it draws above the editor, and sized to the
                // container's width and the editor's current height.
                rootContainer.addView(blurView,rootContainer.getChildCount(), new RelativeLayout.LayoutParams(rootContainer.getWidth(), expandedView.getHeight()));
                // ObjectAnimator drives the property named blur through the view's setBlur method.
                ObjectAnimator anim = ObjectAnimator.ofFloat(blurView, "blur", 0, 20); // 0.0f to 20.0f blur
                anim.setDuration(300);
                anim.setInterpolator(new QuintOut());
                anim.start();

                // Both axes shrink to half size over the same 300 ms as the blur.
                ObjectAnimator animScaleX = ObjectAnimator.ofFloat(expandedView, View.SCALE_X, 1, 0.5f);
                animScaleX.setDuration(300);
                animScaleX.setInterpolator(new DecelerateInterpolator());
                animScaleX.start();
                ObjectAnimator animScaleY = ObjectAnimator.ofFloat(expandedView, View.SCALE_Y, 1, 0.5f);
                animScaleY.setDuration(300);
                animScaleY.setInterpolator(new DecelerateInterpolator());
                // Only the Y animator carries the end listener; it runs just as long as the X
                // animator, so its end marks the end of the shrink.
                animScaleY.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // After the shrink, the editor is animated away, and the row is taken down
                        // only when that animation finishes.
                        ExpandAnimHelper anim = new ExpandAnimHelper(collapsedView,expandedView, rootContainer);
                        anim.setAnimFinishedListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(final Animator animation) {
                                super.onAnimationEnd(animation);
                                removeThisView(blurView);
                            }
                        });
                        anim.animateGone();
                    }
                });


                animScaleY.start();



            }
        };
    }

    public View.OnClickListener getEditAlarmClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new helper is made on each tap over the same summary, editor and container.
                ExpandAnimHelper anim = new ExpandAnimHelper(collapsedView,expandedView, rootContainer);
                anim.animateExpanded();
            }
        };
    }

    public View getRootView() {
        return rootContainer;
    }

    public View.OnClickListener getSaveClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpandAnimHelper anim = new ExpandAnimHelper(collapsedView,expandedView, rootContainer);
                anim.animateCollapsed();
            }
        };
    }

    public boolean isDialogVisible() {
        // Delegates to the editor holder, which owns the additional-settings dialog.
        return expandedViewHolder.isAdditionSettingDialogVisible();
    }

    public boolean isOpen(){
        // True only while the editor is VISIBLE; GONE or INVISIBLE both count as closed.
        return expandedView.getVisibility() == View.VISIBLE;
    }

    /**
     * Publish the data from the alarmData object into the
     * ui-elements.
     *
     */
    public void publish(final AlarmData alarmData, final long alarmId) {
        // Fills both views. The editor also receives freshly built save and delete listeners for
        // its buttons.
        collapsedViewHolder.publishedCollapseView(alarmData, alarmId);
        expandedViewHolder.publishExpandedView(alarmData, alarmId, getSaveClickListener(), getDeleteOnclickListener());
    }

    /**
     * Detaches the editor and the overlay, then the whole row from its parent; a row that has no
     * parent is left as it is.
     */
    protected void removeThisView(final BlurBehindView blurView) {
        rootContainer.removeView(expandedView);
        rootContainer.removeView(blurView);
        if (rootContainer.getParent() != null) {
            ((ViewGroup) rootContainer.getParent()).removeView(rootContainer);
        }
    }


    /**
     * Interface used to notify a listener
     * when something changed in the alarmdata.
     */
    public interface AlarmDataChangedListener {
        void onAlarmDataChanged();
    }

    /**
     * needsToStore persists a changed alarm; needsToRepublishUI refreshes both views from the
     * given data.
     */
    public interface OnUINeedsToStoreListener {
        void needsToStore(AlarmData alarmData, long alarmId);
        void needsToRepublishUI(AlarmData alarmData, long alarmId);
    }

}
