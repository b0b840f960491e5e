/*
 * Shows alarm sequence items as rows with three text lines and an animated path. Each row has an
 * edit button that passes the item and its position to a registered OnEditSequenceItemClick. The
 * path animations are staggered by a counter that grows with every getView call.
 */
package net.dalmetia.mr2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.material.view.AnimatedPathView;

public class SequenceStepAdapter extends ArrayAdapter<AlarmSequenceItemData> {

  LayoutInflater inflater;
  private OnEditSequenceItemClick onEditClick = null;

  ArrayList<AlarmSequenceItemData> sequenceItems;
  int layoutId = 0;
  int textId = 0;
  Context context;
  /**
   * Start delay for the next row's path animation, raised by 100 on each getView call.
   */
  int linesStartDelay;


  public SequenceStepAdapter(Context context, int layoutId, int textId, ArrayList<AlarmSequenceItemData> objects, int linesDelay) {
    super(context, layoutId, textId, objects);
    this.context = context;
    this.layoutId = layoutId;
    this.textId = textId;
    this.sequenceItems = objects;
    this.linesStartDelay = linesDelay;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View v = inflater.inflate(R.layout.material_alarm_seq_listitem, parent, false);
    // getSteps must return at least three strings: the first goes to the view with textId, and the
    // next two go to sub1 and sub2.
    String[] steps = sequenceItems.get(position).getSteps();
    TextView name = (TextView) v.findViewById( textId );
    name.setText(steps[0]);

    TextView sub1 = (TextView) v.findViewById( R.id.sub1 );
    sub1.setText(steps[1]);

    TextView sub2 = (TextView) v.findViewById( R.id.sub2 );
    sub2.setText(steps[2]);

    View editBtn = v.findViewById(R.id.edit);
    // The position travels on the button's tag, so the single shared editClick listener can tell
    // which row was tapped.
    editBtn.setTag(new Integer(position));
    editBtn.setOnClickListener(editClick);

    AnimatedPathView anim = (AnimatedPathView)v.findViewById(R.id.animatedPath);

    // With linesDelay 0, the first three calls get delays 0, 100 and 200; from the fourth call the
    // counter has reached 300, so the animation duration is set to 0 instead.
    if(this.linesStartDelay < 300) {
      anim.setStartDelay(this.linesStartDelay);
    } else {
      anim.setAnimDuration(0);
    }

    this.linesStartDelay+=100;
    return( v );

  }


  private final View.OnClickListener editClick = new View.OnClickListener() {
    @Override
    public void onClick(View editBtn) {
      int position = (Integer) editBtn.getTag();
      // setOnEditSequenceClick must be called before any edit button is tapped, because
      // onEditClick is used without a check.
      onEditClick.onEditClick(sequenceItems.get(position), position);
    }
  };

  public void setOnEditSequenceClick(OnEditSequenceItemClick listener) {
    this.onEditClick = listener;
  }

}
