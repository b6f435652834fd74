/*
 * Shows a paged list of users in a pull-to-refresh list, with a footer that shows progress,
 * "more", end-of-list or no-data states. Subclasses supply the list view through getListView and
 * fetch each page in onRequest, then hand the result back through addUsersData or setNoData, which
 * post their UI work to the main-thread handler. request depends on fields built by initListView,
 * so setContentView must run before any request. A friend count is read from UserInfo in onCreate,
 * adjusted as the row widgets report follow changes, and written back in onStop.
 */
package com.cyveren.abiteofchina2;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveren.bean.UserBean;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.widget.FriendshipWidget;
import com.cyveren.recipe.widget.NetWorkView;
import com.cyveren.recipe.widget.PullToRefreshListView;
import com.cyveren.recipe.widget.UserPhotoHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.widget.AutoLoadListScrollListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractUserListActivity extends BaseActivity {

    private PullToRefreshListView listView;

    private BaseAdapter adapter;

    /**
     * Used both as the number of users asked for per request and as the step startPosition
     * advances by; a page of exactly this size means more may follow.
     */
    private final int PAGE_SIZE = 15;

    /**
     * Offset of the next page to fetch: reset to 0 by a refresh and advanced by PAGE_SIZE per
     * delivered page, giving 0, 15, 30 and so on.
     */
    public int startPosition = 0;

    private NetWorkView footer;

    protected ArrayList<UserBean> users = new ArrayList();

    private AutoLoadListScrollListener scrollListener;

    /**
     * Set by a refresh request so that the next addUsersData clears the old rows before appending
     * the new page.
     */
    private boolean isResetThisTime;

    private int friendsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // parseInt throws here if the stored count is not a number, since nothing catches it.
        friendsCount = Integer.parseInt(UserInfo.getInstance(applicationContext)
                .getUserFriendsCount());
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Builds the list only after the layout is in place, so getListView can find its view in
        // that layout.
        initListView();
    }

    /**
     * 通知UI更新
     */
    protected void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 更新用户列表
     * 
     * @param users
     */
    protected void updateUsers(final List<UserBean> users) {
        // Clears and refills the existing list instead of replacing the reference, because the
        // adapter reads this same field.
        this.users.clear();
        this.users.addAll(users);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void initListView() {

        listView = getListView();

        adapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the holder stored in a recycled row's tag; a new row is inflated and its
                // views looked up only once.
                ViewHolder holder = null;
                if (convertView != null) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    holder = new ViewHolder();

                    convertView = View.inflate(applicationContext, R.layout.v_user_list_item, null);

                    holder.headImage = (ImageView) convertView.findViewById(R.id.user_photo);
                    holder.headMarkImage = (ImageView) convertView
                            .findViewById(R.id.user_photo_img_mark);
                    holder.nickName = (TextView) convertView.findViewById(R.id.user_listitem_name);
                    holder.friendshipWidget = (FriendshipWidget) convertView
                            .findViewById(R.id.friendship_view);

                    convertView.setTag(holder);
                }

                holder.userBean = users.get(position);

                // Rows with an empty photo URL show the default drawable directly instead of
                // starting an image request.
                if (!Tools.isEmptyString(holder.userBean.user_photo)) {
                    imageViewHolder.request(holder.headImage, R.drawable.default_user_photo,
                            holder.userBean.user_photo, 200, false);
                } else {
                    holder.headImage.setImageResource(R.drawable.default_user_photo);
                }

                UserPhotoHelper.setVerifiedMark(holder.headMarkImage, holder.userBean.verified);

                holder.nickName.setText(holder.userBean.nick);

                holder.friendshipWidget.setUser(activityContext, holder.userBean);

                // All three listeners are set anew on every bind, replacing those left by the
                // row's previous user; they only adjust friendsCount, which onStop saves.
                holder.friendshipWidget.setAddFollowListener(new FriendshipWidget.AddFollowListener() {

                    @Override
                    public void onSuccess(UserBean user) {
                        friendsCount++;
                    }

                    @Override
                    public void onFailed() {

                    }
                });

                holder.friendshipWidget.setUnfollowListener(new FriendshipWidget.UnfollowListener() {

                    @Override
                    public void onSuccess(UserBean user) {
                        // Keeps the count from going below zero.
                        if (friendsCount > 0) {
                            friendsCount--;
                        }
                    }

                    @Override
                    public void onFailed() {

                    }
                });

                holder.friendshipWidget.setTogetherListener(new FriendshipWidget.TogetherListener() {

                    @Override
                    public void onSuccess(UserBean user) {
                        if (friendsCount > 0) {
                            friendsCount--;
                        }
                    }

                    @Override
                    public void onFailed() {

                    }
                });
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return users.size();
            }
        };

        listView.setDivider(null);
        listView.setFastScrollEnabled(true);

        // A pull-down refresh requests from offset 0 and marks the next result as a replacement
        // for the current rows.
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                request(true);
            }
        });

        // Scrolling near the end appends the next page without resetting.
        scrollListener = new AutoLoadListScrollListener() {
            @Override
            public void request() {
                AbstractUserListActivity.this.request(false);
            }
        };
        listView.setAutoLoadListScrollListener(scrollListener);

        footer = (NetWorkView) View.inflate(getApplicationContext(), R.layout.v_net_work_view, null);

        // The footer starts in the "more" state, and tapping it loads the next page.
        footer.showMoreItem();

        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

            @Override
            public void onClick(View v) {
                request(false);
            }
        });

        listView.addFooterView(footer);

        listView.setAdapter(adapter);
    }

    private void changeFriendCount() {
        UserInfo.getInstance(applicationContext).setUserFriendsCount(friendsCount);
    }

    public void request() {
        request(false);
    }

    /**
     * A non-reset call leaves a pending reset flag untouched, so a refresh that has not yet
     * delivered its page still clears the old rows.
     */
    private final void request(boolean isReset) {

        if (isReset) {
            isResetThisTime = isReset;
            startPosition = 0;
        }
        // Puts the footer back if it has been removed from the list.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footer);
        }

        footer.showProgress();

        // Auto-loading stays off until addUsersData receives a full page and sets the flag again.
        scrollListener.setFlag(false);

        // The default does nothing; a subclass must fetch users here and then call addUsersData or
        // setNoData.
        onRequest(startPosition, PAGE_SIZE);
    }

    protected void onRequest(int start, int count) {

    }

    /**
     * startPosition is not changed here; request(true) has already set it to 0.
     */
    private void reset() {
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footer);
        }
        users.clear();
    }

    /**
     * Posted to the handler so it can be called from a background thread. An IOException shows the
     * network message; otherwise offset 0 means no users at all, and a later offset means the list
     * has ended.
     */
    public void setNoData(final Exception e) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!isDestory()) {
                        if (e instanceof IOException) {
                            footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
                        } else {
                            if (startPosition == 0) {
                                footer.showNoData("没有用户");
                            } else {
                                if (listView == null || footer == null) {
                                    return;
                                }
                                footer.showEnding();
                            }
                        }
                        // The pull-to-refresh state is finished in both the IOException and the
                        // empty-list branches.
                        listView.onRefreshComplete();
                        listView.setRefreshable(true);
                    }
                } catch (Exception e1) {
                    Logger.w(e1);
                }
            }
        });
    }

    /**
     * Inside run, users is the page just received, while AbstractUserListActivity.this.users is
     * the whole list.
     */
    public void addUsersData(final List<UserBean> users) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                if (!isDestory()) {
                    if (isResetThisTime) {
                        reset();
                    }
                    isResetThisTime = false;

                    // The offset grows by PAGE_SIZE even for a short page; for example, pages of
                    // 15, 15 and 4 are requested at offsets 0, 15 and 30.
                    startPosition = startPosition + PAGE_SIZE;

                    AbstractUserListActivity.this.users.addAll(users);

                    adapter.notifyDataSetChanged();

                    // A page shorter than PAGE_SIZE ends loading: the footer shows "no users" if
                    // the whole list is empty and the end state otherwise. A full page restores
                    // the "more" footer and re-enables auto-loading.
                    if (users.size() != PAGE_SIZE) {
                        if (AbstractUserListActivity.this.users.size() == 0) {
                            footer.showNoData("没有用户");
                        } else {
                            footer.showEnding();
                        }
                    } else {
                        footer.showMoreItem();
                        scrollListener.setFlag(true);
                    }

                    listView.onRefreshComplete();
                    listView.setRefreshable(true);
                }
            }
        });
    }

    /**
     * Subclasses return the list view from the layout passed to setContentView.
     */
    protected abstract PullToRefreshListView getListView();

    private class ViewHolder {
        @SuppressWarnings("unused")
        private ImageView headImage, headMarkImage;

        @SuppressWarnings("unused")
        private FriendshipWidget friendshipWidget;

        @SuppressWarnings("unused")
        private TextView nickName;

        @SuppressWarnings("unused")
        private UserBean userBean;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redraws the rows each time the activity becomes visible again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes the locally adjusted friend count back to UserInfo.
        changeFriendCount();
        imageViewHolder.free();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending posts so addUsersData and setNoData runnables do not touch views after
        // destruction.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Created during construction of the activity, so it is bound to that thread's looper and
     * posted runnables run there.
     */
    protected Handler handler = new Handler();

}
