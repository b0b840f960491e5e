/*
 * Inflates the quotes layout and starts a staggered wave-in animation on each direct TextView
 * child.
 */
package net.dalmetia.mr2.material.viewholders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.animation.LeftWaveInView;

public class QuotesViewHolder {
    private ViewGroup root;

    public QuotesViewHolder(Context context) {

        root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.material_quotes, null,false);
        // The first TextView starts at 300 and each later one starts 350 after the one before it:
        // 300, 650, 1000.
        int startTime = 300;
        int punchInDelay = 350;
        for(int i = 0; i < root.getChildCount(); i++) {
            // Children that are not TextViews are skipped and do not move the start time forward.
            if ( root.getChildAt(i) instanceof TextView){
                LeftWaveInView.doWaveInAnimForView(new OvershootInterpolator(),startTime, root.getChildAt(i), true);
                startTime+=punchInDelay;
            }
        }
    }

    public View getRoot() {
        return root;
    }
}
