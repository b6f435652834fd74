/*
 * Shows two tabbed, paged lists of users, the accounts a user follows and that user's fans, for
 * either the signed-in user or a user id passed in the intent. Each tab is a UserRecipeItemPage
 * holding its list view, adapter, footer and loaded users, and request() fetches the next page for
 * one tab through WebAPI. Results are posted through the shared Handler to update that tab.
 * Follow, unfollow and together actions in any row are queued in three shared lists, and those
 * lists are applied to a tab only when it regains focus. The friend count kept here is written
 * back to UserInfo after each action.
 */
package com.cyveren.abiteofchina2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveren.bean.FanUsers;
import com.cyveren.bean.FollowUsers;
import com.cyveren.bean.UnreadMessagesBean;
import com.cyveren.bean.UserBean;
import com.cyveren.bean.UserList;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ChangeFocusListener;
import com.cyveren.lib.view.SegmentControl;
import com.cyveren.recipe.widget.FriendshipWidget;
import com.cyveren.recipe.widget.NetWorkView;
import com.cyveren.recipe.widget.PullToRefreshListView;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.recipe.widget.UserPhotoHelper;
import com.cyveren.repository.MessageRepository;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.widget.AutoLoadListScrollListener;

import java.io.IOException;
import java.util.ArrayList;

public class UserListActivity extends BaseActivity {
	/**
	 * User ids whose fans-tab entries get relationship set to 2 the next time the fans tab gains
	 * focus; filled by the together action and pruned by a later follow of the same user.
	 */
	private ArrayList<String> changeUsers = new ArrayList<String>();
	/**
	 * User ids to remove from the follow tab the next time it gains focus; filled by both unfollow
	 * and together actions.
	 */
	private ArrayList<String> deleteUsers = new ArrayList<String>();
	/**
	 * Users to prepend to the follow tab the next time it gains focus; a later unfollow or
	 * together action on the same id removes the pending entry.
	 */
	private ArrayList<UserBean> addUsers = new ArrayList<UserBean>();
	/**
	 * At most one request per tab is kept; request() cancels the previous one before replacing it,
	 * and free() cancels both.
	 */
	private Protocol followsProtocol, fansProtocol;
	private String userId;
	/**
	 * Page length for both tabs; a response shorter than this marks the end of the list.
	 */
	private int pageSize = 15;
	/**
	 * Local copy of the signed-in user's friend count, changed by row actions and written back
	 * through changeFriendCount().
	 */
	private int friendsCount;
	private SegmentControl segment;
	/**
	 * Position 0 is the follow tab and position 1 the fans tab; this array, drawables and pages
	 * are all indexed by the segment position.
	 */
	private int[] listviewIds = { R.id.user_follow_list, R.id.user_fans_list };
	/**
	 * For each tab, [0] is the selection indicator shown on focus and hidden on blur, and [1] is
	 * the unread badge layout hidden once the tab gains focus.
	 */
	final int[][] drawables = new int[][] {
			{ R.id.follow_selected, R.id.user_follow_message_layout },
			{ R.id.fans_selected, R.id.user_fans_message_layout } };
	private UserRecipeItemPage pages[] = new UserRecipeItemPage[2];
	/**
	 * Created with the activity on the main thread, so runnables posted from network callbacks run
	 * there; free() drops any still queued.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_user_list);
		// Initial tab; stays 0 unless the extras carry user_list_activity_index.
		int index = 0;
		// Defaults to the signed-in user; a user_id extra replaces it.
		userId = UserInfo.getInstance(applicationContext).userid;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("user_id")) {
				userId = b.getString("user_id");
			} else {
				userId = UserInfo.getInstance(applicationContext).userid;
			}
			if (b.containsKey("user_list_activity_index")) {
				index = b.getInt("user_list_activity_index", 0);
			}
		}
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		TextView left_btn = (TextView) View.inflate(applicationContext,
				R.layout.v_title_text_back, null);
		left_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titlebar.addLeftView(left_btn);
		TextView titletext = (TextView) View.inflate(applicationContext,
				R.layout.v_title_text, null);
		titlebar.addLeftView(titletext);
		// Unread badges and the right title button appear only when the list belongs to the
		// signed-in user; for anyone else both badges are hidden.
		if (userId.equals(UserInfo.getInstance(applicationContext).userid)) {
			titletext.setText("我的好友");
			View v = View.inflate(applicationContext,
					R.layout.v_title_right_btn, null);
			titlebar.addRightView(v);
			TextView btn = (TextView) v.findViewById(R.id.title_right_btn);
			btn.setBackgroundResource(R.drawable.title_friend);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			UnreadMessagesBean unreadMessageBean = MessageRepository
					.getInstance(getApplicationContext())
					.getUnreadMessageBean();
			// With no unread data both badges are hidden; otherwise each is shown only for a count
			// above zero, for example followings_count 3 shows "3" on the follow tab.
			if (unreadMessageBean != null) {
				if (unreadMessageBean.followings_count > 0) {
					findViewById(R.id.user_follow_message_layout).setVisibility(
							View.VISIBLE);
					((TextView) findViewById(R.id.user_follow_message_num))
							.setText(String.valueOf(unreadMessageBean.followings_count));
				} else {
					findViewById(R.id.user_follow_message_layout).setVisibility(
							View.GONE);
				}
				if (unreadMessageBean.followers_count > 0) {
					findViewById(R.id.user_fans_message_layout).setVisibility(
							View.VISIBLE);
					((TextView) findViewById(R.id.user_fans_message_num))
							.setText(String.valueOf(unreadMessageBean.followers_count));
				} else {
					findViewById(R.id.user_fans_message_layout).setVisibility(
							View.GONE);
				}
			} else {
				findViewById(R.id.user_follow_message_layout).setVisibility(
						View.GONE);
				findViewById(R.id.user_fans_message_layout).setVisibility(
						View.GONE);
			}
		} else {
			titletext.setText("TA的好友");
			findViewById(R.id.user_follow_message_layout)
					.setVisibility(View.GONE);
			findViewById(R.id.user_fans_message_layout).setVisibility(
					View.GONE);
		}
		// The stored friend count must be a decimal integer string, since parseInt throws on
		// anything else and onCreate would not finish.
		friendsCount = Integer.parseInt(UserInfo.getInstance(
				applicationContext).getUserFriendsCount());
		// Pages are built before the segment listener is set, because onFocus reads pages[pos] and
		// its adapter and list view.
		for (int i = 0; i < pages.length; i++) {
			pages[i] = new UserRecipeItemPage(i);
		}
		segment = (SegmentControl) findViewById(R.id.follow_fans_segment_control);
		segment.setChangeFocusListener(new ChangeFocusListener() {

			@Override
			public void onFocus(View v, int pos) {
				((ImageView) findViewById(drawables[pos][0]))
						.setVisibility(View.VISIBLE);
				findViewById(drawables[pos][1]).setVisibility(View.GONE);
				// First focus on a tab loads its first page; later focuses instead apply the
				// changes queued while the other tab was shown.
				if (pages[pos].userList == null) {
					request(pos, false);
				} else {
					// apply follow changes made while the other tab was shown
					if (pos == 0) {
						ArrayList<UserBean> deleteUser = new ArrayList<UserBean>();
						for (int i = 0; i < deleteUsers.size(); i++) {
							for (int n = 0; n < pages[pos].userList.users
									.size(); n++) {
								if (deleteUsers.get(i).equals(
										pages[pos].userList.users.get(n).user_id)) {
									deleteUser
											.add(pages[pos].userList.users.get(n));
								}
							}
						}
						pages[pos].userList.users.removeAll(deleteUser);
						for (int i = 0; i < addUsers.size(); i++) {
							pages[pos].userList.users.add(0, addUsers.get(i));
						}
						deleteUsers.clear();
						addUsers.clear();
					} else if (pos == 1) {
						for (int i = 0; i < changeUsers.size(); i++) {
							for (int n = 0; n < pages[pos].userList.users
									.size(); n++) {
								if (changeUsers.get(i).equals(
										pages[pos].userList.users.get(n).user_id)) {
									pages[pos].userList.users.get(n).relationship = 2;
								}
							}
						}
						changeUsers.clear();
					}
					// Reconciling can leave the list empty, in which case the footer switches to
					// the empty-list prompt.
					if (pages[pos].userList.users.size() == 0) {
						pages[pos].footer.showNoData("四处逛逛，结识有趣的吃货");
					}
				}
				pages[pos].adapter.notifyDataSetChanged();
				pages[pos].listView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onBlur(View v, int pos) {
				pages[pos].listView.setVisibility(View.GONE);
				((ImageView) findViewById(drawables[pos][0]))
						.setVisibility(View.INVISIBLE);
			}
		});
		// Shows the requested starting tab; its listener loads that tab if it has no data yet.
		segment.changeFocus(index);
		// Always loads the follow tab too; request() cancels any follow request still in flight,
		// so only one follow call stays pending.
		request(0, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Re-binds the visible tab's rows each time the activity starts; any exception here is
			// logged rather than thrown.
			if (pages != null && pages[segment.getFocusIndex()] != null) {
				pages[segment.getFocusIndex()].adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		imageViewHolder.free();
	}

	@Override
	public void free() {
		if (followsProtocol != null) {
			followsProtocol.cancel();
			followsProtocol = null;
		}
		if (fansProtocol != null) {
			fansProtocol.cancel();
			fansProtocol = null;
		}
		handler.removeCallbacksAndMessages(null);
		changeUsers.clear();
		deleteUsers.clear();
		addUsers.clear();
		try {
			for (int i = 0; i < pages.length; i++) {
				if (pages[i].userList != null) {
					pages[i].userList.users.clear();
				}
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * Loads one page for the tab at index; reset true replaces the tab's users instead of
	 * appending. Auto-load and pull-to-refresh stay disabled until the result or error arrives.
	 */
	private void request(final int index, final boolean reset) {
		pages[index].footer.showProgress();
		pages[index].scrollListener.setFlag(false);
		pages[index].listView.setRefreshable(false);
		if (index == 0) {
			if (followsProtocol != null) {
				followsProtocol.cancel();
				followsProtocol = null;
			}
			// The follow tab pages by startPosition, which grows by pageSize after each successful
			// page: 0, then 15, then 30.
			followsProtocol = WebAPI.getUserFollows(applicationContext, userId,
					pages[index].startPosition, pageSize);
			followsProtocol.startTrans(new Protocol.OnJsonProtocolResult(
					FollowUsers.class) {
				@Override
				public void onResult(Bean result) {
					final FollowUsers fUsers = (FollowUsers) result;
					// Bean handling runs in the posted runnable, so the tab's list, adapter and
					// footer are changed only on the handler's thread.
					handler.post(new Runnable() {

						@Override
						public void run() {
							try {
								// Results arriving after the activity is destroyed are dropped.
								if (!isDestory()) {
									UserRecipeItemPage page = pages[index];
									if (page.userList == null) {
										page.userList = new UserList();
									}
									if (reset) {
										page.userList.users.clear();
									}
									page.userList.users.addAll(fUsers.users);
									page.startPosition += pageSize;
									page.adapter.notifyDataSetChanged();
									// Example: 15 users returned shows "more" and re-enables
									// auto-load; 7 returned shows the ending footer and auto-load
									// stays off.
									if (fUsers.users.size() < pageSize) {
										page.footer.showEnding();
									} else {
										page.footer.showMoreItem();
										page.scrollListener.setFlag(true);
									}
									// An empty list overrides the footer chosen above with the
									// empty-list prompt.
									if (page.userList.users.size() == 0) {
										page.footer.showNoData("四处逛逛，结识有趣的吃货");
									}
									page.listView.onRefreshComplete();
									page.listView.setRefreshable(true);
								}
							} catch (Exception e) {
								Logger.w(e);
							}
						}
					});
				}

				@Override
				public void onException(final Exception e) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							try {
								if (!isDestory()) {
									UserRecipeItemPage page = pages[index];
									// Network I/O failures show the connection message; other
									// errors show the empty prompt when a loaded list is empty and
									// the ending footer otherwise.
									if (e instanceof IOException) {
										page.footer
												.showNoData(getResources()
														.getString(
																R.string.IOExceptionPoint));
									} else {
										if (page.userList != null && page.userList.users.size() == 0) {
											page.footer.showNoData("四处逛逛，结识有趣的吃货");
										} else {
											page.footer.showEnding();
										}
									}
									page.listView.onRefreshComplete();
									page.listView.setRefreshable(true);
								}
							} catch (Exception e) {
								Logger.w(e);
							}
						}
					});
				}
			});
		} else {
			if (fansProtocol != null) {
				fansProtocol.cancel();
				fansProtocol = null;
			}
			// Fans paging offsets by the number of fans already held, not by startPosition, so
			// users added locally shift where the next page starts; a reset request starts from
			// the first page and replaces the existing entries.
			fansProtocol = WebAPI.getUserFans(
					applicationContext,
					userId,
					UserInfo.getInstance(applicationContext).userid,
					(reset || pages[index].userList == null) ? 0
							: pages[index].userList.users.size(), pageSize);
			// Fans results are handled like follow results: appended, or replacing on reset, with
			// the footer chosen by page length.
			fansProtocol.startTrans(new Protocol.OnJsonProtocolResult(FanUsers.class) {
				@Override
				public void onResult(Bean result) {
					final FanUsers fUsers = (FanUsers) result;
					handler.post(new Runnable() {

						@Override
						public void run() {
							UserRecipeItemPage page = pages[index];
							if (page.userList == null) {
								page.userList = new UserList();
							}
							if (reset) {
								page.userList.users.clear();
							}
							page.userList.users.addAll(fUsers.users);
							page.startPosition += pageSize;
							page.adapter.notifyDataSetChanged();
							// As with follows, a full page of 15 keeps auto-loading on, while a
							// shorter page ends the list.
							if (fUsers.users.size() < pageSize) {
								page.footer.showEnding();
							} else {
								page.footer.showMoreItem();
								page.scrollListener.setFlag(true);
							}
							if (page.userList.users.size() == 0) {
								page.footer.showNoData("四处逛逛，结识有趣的吃货");
							}
							page.listView.onRefreshComplete();
							page.listView.setRefreshable(true);
						}
					});
				}

				@Override
				public void onException(final Exception e) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							try {
								if (!isDestory()) {
									UserRecipeItemPage page = pages[index];
									if (e instanceof IOException) {
										page.footer
												.showNoData(getResources()
														.getString(
																R.string.IOExceptionPoint));
									} else {
										if (page.userList != null && page.userList.users.size() == 0) {
											page.footer.showNoData("四处逛逛，结识有趣的吃货");
										} else {
											page.footer.showEnding();
										}
									}
									page.listView.onRefreshComplete();
									page.listView.setRefreshable(true);
								}
							} catch (Exception e) {
								Logger.w(e);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Per-tab state and views. The page's userList stays null until the first successful response,
	 * and every callback created here captures the tab index.
	 */
	private class UserRecipeItemPage {
		public UserList userList;
		/**
		 * Offset for the next follow-tab page; pull-to-refresh resets it to 0.
		 */
		public int startPosition = 0;
		public PullToRefreshListView listView;
		public BaseAdapter adapter;
		private AutoLoadListScrollListener scrollListener;
		public NetWorkView footer;

		public UserRecipeItemPage(final int index) {
			listView = (PullToRefreshListView) UserListActivity.this
					.findViewById(listviewIds[index]);
			adapter = new BaseAdapter() {

				@Override
				public int getCount() {
					// An empty count before the first load means only the footer is shown.
					return userList == null ? 0 : userList.users.size();
				}

				@Override
				public Object getItem(int arg0) {
					return null;
				}

				@Override
				public long getItemId(int arg0) {
					return 0;
				}

				@Override
				public View getView(int position, View v, ViewGroup p) {
					ViewHolder holder;
					// A recycled row reuses its ViewHolder from the tag, and a new row is inflated
					// and tagged once.
					if (v != null) {
						holder = (ViewHolder) v.getTag();
					} else {
						holder = new ViewHolder();
						v = View.inflate(applicationContext,
								R.layout.v_user_list_item, null);
						holder.headImage = (ImageView) v
								.findViewById(R.id.user_photo);
						holder.headMarkImage = (ImageView) v
								.findViewById(R.id.user_photo_img_mark);
						holder.nickName = (TextView) v
								.findViewById(R.id.user_listitem_name);
						holder.friendshipWidget = (FriendshipWidget) v.findViewById(R.id.friendship_view);
						v.setTag(holder);
					}
					holder.userBean = userList.users.get(position);
					// Only isNew equal to 1 shows the "new" marker; INVISIBLE keeps its space in
					// the layout.
					if (holder.userBean.isNew == 1) {
						v.findViewById(R.id.friend_new).setVisibility(
								View.VISIBLE);
					} else {
						v.findViewById(R.id.friend_new).setVisibility(
								View.INVISIBLE);
					}
					// An empty photo address uses the default image directly; otherwise the
					// default is shown while the photo loads at size 200.
					if (!Tools.isEmptyString(holder.userBean.user_photo)) {
						imageViewHolder.request(holder.headImage,
								R.drawable.default_user_photo,
								holder.userBean.user_photo, 200, false);
					} else {
						holder.headImage
								.setImageResource(R.drawable.default_user_photo);
					}
					UserPhotoHelper.setVerifiedMark(holder.headMarkImage, holder.userBean.verified);
					holder.nickName.setText(holder.userBean.nick);
					// The listeners are reattached on every bind, so a recycled row's callbacks
					// act on the bean it currently shows.
					holder.friendshipWidget.setUser(activityContext, holder.userBean);
					holder.friendshipWidget.setAddFollowListener(new FriendshipWidget.AddFollowListener() {
						
						@Override
						public void onFailed() {
							
						}
						
						@Override
						public void onSuccess(UserBean userBean) {
							// A follow counts a friend and queues the user for the follow tab, and
							// removes the first matching id from changeUsers so the fans tab won't
							// apply relationship 2 to this user.
							friendsCount++;
							addUsers.add(userBean);
							for (int i = 0; i < changeUsers.size(); i++) {
								if (changeUsers.get(i).equals(userBean.user_id)) {
									changeUsers.remove(i);
									break;
								}
							}
							// The count is saved on the handler's thread, and a failure there is
							// only logged.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									try {
										changeFriendCount();
									} catch (Exception e) {
										Logger.w(e);
									}
								}
							});
						}
					});
					holder.friendshipWidget.setUnfollowListener(new FriendshipWidget.UnfollowListener() {
						
						@Override
						public void onSuccess(UserBean userBean) {
							// The count never drops below 0. The id is queued for removal, and any
							// pending add for the same user is discarded, so follow-then-unfollow
							// on the fans tab leaves the follow tab unchanged.
							if (friendsCount > 0) {
								friendsCount--;
							}
							deleteUsers.add(userBean.user_id);
							for (int i = 0; i < addUsers.size(); i++) {
								if (TextUtils.equals(addUsers.get(i).user_id, userBean.user_id)) {
									addUsers.remove(i);
									break;
								}
							}
							handler.post(new Runnable() {

								@Override
								public void run() {
									try {
										changeFriendCount();
									} catch (Exception e) {
										Logger.w(e);
									}
								}
							});
						}
						
						@Override
						public void onFailed() {
							
						}
					});
					holder.friendshipWidget.setTogetherListener(new FriendshipWidget.TogetherListener() {
						
						@Override
						public void onSuccess(UserBean userBean) {
							// A together action has the same count and follow-tab effects as
							// unfollow, and also queues the id so the fans tab marks that user
							// with relationship 2.
							if (friendsCount > 0) {
								friendsCount--;
							}
							changeUsers.add(userBean.user_id);
							deleteUsers.add(userBean.user_id);
							for (int i = 0; i < addUsers.size(); i++) {
								if (TextUtils.equals(addUsers.get(i).user_id, userBean.user_id)) {
									addUsers.remove(i);
									break;
								}
							}
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									try {
										changeFriendCount();
									} catch (Exception e) {
										Logger.w(e);
									}
								}
							});
						}
						
						@Override
						public void onFailed() {
							
						}
					});
					return v;
				}
			};
			// Scrolling near the end loads the next page of this tab; request() turns the flag off
			// and only a full page turns it back on.
			scrollListener = new AutoLoadListScrollListener() {

				@Override
				public void request() {
					UserListActivity.this.request(index, false);
				}
			};
			listView.setAutoLoadListScrollListener(scrollListener);
			footer = (NetWorkView) View.inflate(applicationContext,
					R.layout.v_net_work_view, null);
			listView.addFooterView(footer);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions include the pull-to-refresh header, so headers are subtracted.
					// Clicks on the header or the footer fall outside the bounds check and are
					// ignored.
					position -= listView.getHeaderViewsCount();
					if (position >= 0 && userList != null && userList.users != null
							&& position < userList.users.size()) {
						Intent intent = new Intent(applicationContext,
								UserActivity.class);
						intent.putExtra("user_bean", userList.users.get(position));
						startActivity(intent);
					}
				}
			});
			// Shows "more" until the first request switches the footer to progress.
			footer.showMoreItem();
			footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the footer, for example after a network error, requests the next
					// page of this tab.
					UserListActivity.this.request(index, false);
				}
			});
			listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					// A refresh restarts follow paging at 0 and replaces this tab's users when the
					// result arrives.
					startPosition = 0;
					UserListActivity.this.request(index, true);
				}
			});
		}
	}

	/**
	 * Caches a row's child views and the bean it currently shows, so recycled rows skip
	 * findViewById.
	 */
	public class ViewHolder {
		private ImageView headImage;
		private ImageView headMarkImage;
		private TextView nickName;
		private UserBean userBean;
		private FriendshipWidget friendshipWidget;
	}

	/**
	 * Saves the local friend count into UserInfo; called through the handler after each follow,
	 * unfollow or together action.
	 */
	private void changeFriendCount() {
		UserInfo.getInstance(applicationContext).setUserFriendsCount(
				friendsCount);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
