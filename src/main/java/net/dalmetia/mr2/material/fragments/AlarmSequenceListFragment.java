package net.dalmetia.mr2.material.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.adapters.OnEditSequenceItemClick;
import net.dalmetia.mr2.adapters.SequenceStepAdapter;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmSequence;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.TaskType;
import net.dalmetia.mr2.material.animation.MenuAndBackButton;

import no.velmetia.curtainmenu.CurtainMenu;
import no.velmetia.transition.TFragment;
import no.velmetia.transition.TransitionPair;
import no.velmetia.transition.transitionmanagers.FragmentTransitionManager;

/**
 * The steps of an alarm sequence. "Add step" appends a step and opens it in AddStepFragment; a
 * step's edit button opens that step. AddStepFragment hands the whole edited sequence to
 * MainActivity's listener, which the alarm's editor registered; it stores it in the alarm (the
 * same AlarmData this list reads), so the list shows it when it comes back.
 */
public class AlarmSequenceListFragment extends TFragment {

    public static final String EDIT_ALARM_JSON_EXTRA = "EDIT_ALARM_JSON_EXTRA";

    private AlarmData alarmData;
    private AlarmSequence alarmSequence;
    private View root;

    public void setAlarmData(AlarmData alarmData) {
        this.alarmData = alarmData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alarmSequence = new AlarmSequence(getArguments().getString(EDIT_ALARM_JSON_EXTRA));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.material_fragment_alarm_sequence_list, container, false);
        // Back from a step: the alarm holds the sequence as last saved.
        if (alarmData != null) {
            alarmSequence = new AlarmSequence(alarmData.getBarcodeJSON());
        }
        markLastStep();

        ListView list = (ListView) root.findViewById(R.id.sequence_list);
        list.setEmptyView(root.findViewById(R.id.sequence_empty));
        SequenceStepAdapter adapter = new SequenceStepAdapter(getActivity(), R.layout.material_alarm_seq_listitem,
                android.R.id.text1, alarmSequence.seqItems, 0);
        adapter.setOnEditSequenceClick(new OnEditSequenceItemClick() {
            @Override
            public void onEditClick(AlarmSequenceItemData item, int position) {
                openStep(position);
            }
        });
        list.setAdapter(adapter);

        root.findViewById(R.id.add_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmSequenceItemData step = new AlarmSequenceItemData();
                step.taskIntentType = TaskType.NONE.ordinal();
                step.taskIntent = "";
                step.scannedCode = "";
                step.description = "";
                alarmSequence.seqItems.add(step);
                markLastStep();
                openStep(alarmSequence.seqItems.size() - 1);
            }
        });
        return root;
    }

    /**
     * Only the last step ends the sequence.
     */
    private void markLastStep() {
        for (int i = 0; i < alarmSequence.seqItems.size(); i++) {
            alarmSequence.seqItems.get(i).isTurnOffAlarmStep = i == alarmSequence.seqItems.size() - 1;
        }
    }

    private void openStep(int index) {
        AddStepFragment fragment = new AddStepFragment();
        Bundle args = new Bundle();
        args.putString(AddStepFragment.SEQUENCE_STEP_EDIT_JSON_EXTRA, alarmSequence.getJSONRepresentation());
        args.putInt(AddStepFragment.SEQUENCE_STEP_EDIT_PAGE_EXTRA, index);
        fragment.setArguments(args);
        new FragmentTransitionManager(getFragmentManager()).replaceFragment(
                (ViewGroup) getActivity().findViewById(CurtainMenu.ABOVE_VIEW_ID),
                fragment,
                this,
                new TransitionPair(R.id.step_icons_container, R.id.expanded_emptyview));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Below the top level the curtain stays shut and the menu button leads back.
        CurtainMenu curtainMenu = (CurtainMenu) getActivity().findViewById(R.id.curtainMenu);
        if (curtainMenu != null) {
            curtainMenu.setSlidingEnabled(false);
        }
        MenuAndBackButton menuButton = (MenuAndBackButton) getActivity().findViewById(R.id.menu_btn);
        if (menuButton != null) {
            menuButton.goToBack();
        }
    }
}
