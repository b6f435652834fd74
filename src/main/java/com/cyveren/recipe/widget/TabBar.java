/*
 * A bottom bar of four tab layouts. After inflation, each layout's click is forwarded to an
 * optional OnTabBarButtonClickListener. The highlight is separate from clicks: a tap does not move
 * it, and the caller must call setFocus, which gives the focus background to one layout and a
 * transparent one to the others.
 */
package com.cyveren.recipe.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyveren.abiteofchina2.R;

public class TabBar extends RelativeLayout {

    public static final int TAB_BAR_FOUND = 0;
    public static final int TAB_BAR_RECIPE = 1;
    public static final int TAB_BAR_INGREDIENT = 2;
    public static final int TAB_BAR_ACTIVITY = 3;

    /**
     * Created once per bar and shared by every layout; the focus drawable is built from a color
     * resource.
     */
    private Drawable normalDrawable = getResources().getDrawable(R.drawable.transparent);
    private Drawable focusDrawable = getResources().getDrawable(R.color.tab_bar_focus);

    /**
     * Starts at the first tab, but no background is applied until setFocus is first called.
     */
    private int focusIndex = TAB_BAR_FOUND;

    public TabBar(Context context) {
        super(context);
    }
    
    public TabBar(Context context,AttributeSet attr) {
        super(context,attr);
    }

    private OnTabBarButtonClickListener clickListener;

    /**
     * The dish callback is wired to menu_dish_layout, the third layout, which sits at index
     * TAB_BAR_INGREDIENT.
     */
    public interface OnTabBarButtonClickListener {
        public void onFoundButtonClick();

        public void onRecipeButtonClick();

        public void onDishButtonClick();

        public void onActivityButtonClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.menu_found_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a listener is set, or after it is set to null, are ignored.
                if(clickListener!=null){
                    clickListener.onFoundButtonClick();
                }
            }
        });
        findViewById(R.id.menu_recipe_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener!=null){
                    clickListener.onRecipeButtonClick();
                }
            }
        });
        findViewById(R.id.menu_dish_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener!=null){
                    clickListener.onDishButtonClick();
                }
            }
        });
        findViewById(R.id.menu_activity_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener!=null){
                    clickListener.onActivityButtonClick();
                }
            }
        });
    }
    
    public void setOnTabBarButtonClickListener(OnTabBarButtonClickListener l){
        clickListener = l;
    }

    /**
     * The order must match the TAB_BAR_* constants, since setFocus compares positions in this
     * array with the index it is given.
     */
    private int[] idsLayout = { R.id.menu_found_layout, R.id.menu_recipe_layout, R.id.menu_dish_layout, R.id.menu_activity_layout };

    /**
     * An index outside 0..3 is still stored, and every layout then gets the normal background.
     */
    public void setFocus(int index) {
        focusIndex = index;
        for(int i = 0; i < idsLayout.length; i++){
            RelativeLayout layout = (RelativeLayout) findViewById(idsLayout[i]);
            if(i == focusIndex){
                layout.setBackgroundDrawable(focusDrawable);
            }else{
                layout.setBackgroundDrawable(normalDrawable);
            }
        }
    }
    
    /**
     * Returns the last value passed to setFocus, or 0 if setFocus was never called; taps do not
     * change it.
     */
    public int getFocusIndex() {
        return focusIndex;
    }

}
