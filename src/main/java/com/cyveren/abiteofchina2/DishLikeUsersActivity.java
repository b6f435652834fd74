/*
 * Shows the users who liked the dish passed in the intent under "dish". onCreate builds a title
 * bar with a back button and a caption, then calls the inherited request(). The overridden
 * onRequest fetches likers for the given offset and count through WebAPI.getDishLikes. It passes
 * the users to addUsersData, or the error to setNoData.
 */
package com.cyveren.abiteofchina2;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyveren.bean.UserList;
import com.cyveren.lib.net.Protocol;
import com.cyveren.recipe.bean.DishList;
import com.cyveren.recipe.widget.PullToRefreshListView;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.webapi.bean.Bean;

/**
 * 喜欢这个菜的用户
 */
public class DishLikeUsersActivity extends AbstractUserListActivity {

    private DishList.Dish dish;

    private Protocol likeUsersProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_dish_like_users);

        // The extra must be present, because onRequest reads dish.dish_id without a null check.
        dish = (DishList.Dish) getIntent().getSerializableExtra("dish");

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);

        TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addLeftView(backView);

        TextView titleView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
        titleView.setText("喜欢这个作品的用户");
        titleBar.addLeftView(titleView);

        request();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected PullToRefreshListView getListView() {
        return (PullToRefreshListView) findViewById(R.id.like_user_list);
    }

    @Override
    protected void onRequest(int offset, int num) {
        // Any earlier request is cancelled first, so only the newest request can deliver users to
        // the list.
        if (likeUsersProtocol != null) {
            likeUsersProtocol.cancel();
            likeUsersProtocol = null;
        }
        likeUsersProtocol = WebAPI.getDishLikes(getApplicationContext(), String.valueOf(dish.dish_id), offset, num);
        likeUsersProtocol.startTrans(new Protocol.OnJsonProtocolResult(UserList.class) {

            @Override
            public void onResult(Bean result) {
                addUsersData(((UserList) result).users);
            }

            @Override
            public void onException(Exception e) {
                setNoData(e);
            }
        });
    }

}
