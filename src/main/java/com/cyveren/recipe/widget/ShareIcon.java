/*
 * A LinearLayout showing one share target: a TextView with id icon gets a background that swaps
 * images by state, and a TextView with id text shows the label. ShareIconData carries the two
 * drawable resource ids, the label and a bind flag. setData looks both children up by id, so it
 * only works once the layout's children have been inflated.
 */
package com.cyveren.recipe.widget;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.abiteofchina2.R;

public class ShareIcon extends LinearLayout {

    public ShareIcon(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void setData(ShareIconData data) {
        StateListDrawable stateList = new StateListDrawable();
        // Focused, selected and pressed all use the pressed image.
        stateList.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(data.statePressedIcon));
        stateList.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(data.statePressedIcon));
        stateList.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(data.statePressedIcon));
        // The empty state set matches any state, and StateListDrawable picks the first entry that
        // matches, so this fallback must be added last.
        stateList.addState(new int[] {}, getResources().getDrawable(data.stateNormalIcon));

        TextView icon = (TextView) findViewById(R.id.icon);
        icon.setBackgroundDrawable(stateList);

        TextView text = (TextView) findViewById(R.id.text);
        text.setText(data.text);
    }

    public static class ShareIconData {
        public int stateNormalIcon;
        public int statePressedIcon;
        public String text;
        /**
         * Set only by the constructor and read only through bind(); setData does not read it.
         */
        private boolean bind;

        public ShareIconData(int normalIcon, int pressedIcon, String text, boolean bind) {
            this.bind = bind;
            this.stateNormalIcon = normalIcon;
            this.statePressedIcon = pressedIcon;
            this.text = text;
        }

        public boolean bind() {
            return bind;
        }
    }

}
