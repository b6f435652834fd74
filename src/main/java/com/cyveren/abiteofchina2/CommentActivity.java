/*
 * Shows the paged comments for one recipe, lets a logged-in user post a comment or a reply, and
 * lets a comment's author delete it. onCreate reads the recipe id, an optional recipe, a comment
 * to reply to and the source screen from the intent extras, then builds the list in initUI and
 * loads the first page. requestRecipeComment, addComment and deleteComment each start a Protocol
 * request whose callbacks are posted to the handler and return early once the activity is
 * destroyed. Results change commentLists and then notify baseAdapter. When a recipe was passed in,
 * its recents and comments_count are kept in step, returned through setResult and cached on pause.
 */
package com.cyveren.abiteofchina2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.MemoryDataCache;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.net.Protocol.OnJsonProtocolResult;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.CommentList;
import com.cyveren.recipe.bean.CommentList.Comment;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.bean.RecipeList.Recipe;
import com.cyveren.recipe.widget.NetWorkView;
import com.cyveren.recipe.widget.NetWorkView.NetWorkViewClickListener;
import com.cyveren.recipe.widget.PullToRefreshListView;
import com.cyveren.recipe.widget.PullToRefreshListView.OnRefreshListener;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.recipe.widget.UserPhotoHelper;
import com.cyveren.social.SocialHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.widget.AutoLoadListScrollListener;

import java.io.IOException;
import java.util.ArrayList;

public class CommentActivity extends BaseActivity {

	private PullToRefreshListView commentListView;
	private EditText editText;
	/**
	 * Stays 0 unless the extras set it; the "recipe" extra is read after "recipe_id", so its
	 * cook_id wins when both are present.
	 */
	private int recipeId = 0;
	private Protocol commentListProtocol;
	private NetWorkView footer;
	private BaseAdapter baseAdapter;
	private AutoLoadListScrollListener scrollListener;
	/**
	 * A page with fewer comments than this marks the end of the list.
	 */
	private final int PAGE_SIZE = 20;
	private Protocol addCommentProtocol;
	private Protocol deleteCommentProtocol;
	/**
	 * Offset of the next page to fetch. It grows by PAGE_SIZE per non-empty page (two full pages
	 * give 40) and goes back to 0 on pull-to-refresh.
	 */
	private int startPosition = 0;
	private RecipeList.Recipe recipe;
	/**
	 * Backs the adapter. Posting and deleting change it locally without fetching the list again.
	 */
	public ArrayList<Comment> commentLists = new ArrayList<CommentList.Comment>();
	/**
	 * Comment being replied to; null means a top-level comment. It is set by replyComment or the
	 * "comment" extra and cleared after a successful post.
	 */
	private Comment currentComment;
	private String replyString = "";
	/**
	 * Created on the main thread; every network callback posts through it so views are touched
	 * there, and free removes whatever is still pending.
	 */
	private Handler handler = new Handler();
	private boolean fromComment = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_comment);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		
		TextView textView_back = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		textView_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addLeftView(textView_back);
		
		TextView textView_name = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		textView_name.setText("这道菜的评论");
		titleBar.addLeftView(textView_name);
		editText = (EditText) findViewById(R.id.comment_input);
		editText.setHintTextColor(getResources().getColor(R.color.text_gray));
		commentListView = (PullToRefreshListView) findViewById(R.id.comment_container);
		TextView send = (TextView) findViewById(R.id.comment_commit);
		send.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A user who is not logged in gets the login prompt instead of a post; the
				// keyboard is hidden in both cases.
				if (UserInfo.getInstance(applicationContext).hasLogin())
					addComment();
				else
					onLoginClick(getResources().getString(R.string.need_login));
				hideSoftInput();
			}
		});
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			if (bundle.containsKey("recipe_id")) {
				this.recipeId = bundle.getInt("recipe_id");
			}
			if (bundle.containsKey("recipe")) {
				this.recipe = (Recipe) bundle.getSerializable("recipe");
				this.recipeId = recipe.cook_id;
			}
			if (bundle.containsKey("comment")) {
				this.currentComment = (Comment) bundle.getSerializable("comment");
			}
			if (bundle.containsKey("FromActivity")) {
				this.fromComment = bundle.getString("FromActivity").equals("Comment");
			}
		}
		initUI();
		requestRecipeComment(false);

		// Runs 300 ms after creation. A passed-in comment opens the reply input, or the login
		// prompt if nobody is logged in; otherwise, when opened from a comment entry, the input is
		// focused and the keyboard shown.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (currentComment != null) {
					if (!UserInfo.getInstance(applicationContext).hasLogin())
						onLoginClick(getResources().getString(R.string.need_login));
					else
						replyComment(currentComment);
				} else {
					if (fromComment) {
						editText.requestFocus();
						InputMethodManager inputManager = (InputMethodManager) editText.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(editText, 0);
					}
				}
			}
		}, 300);
	}

	private void initUI() {

		// The footer is both the load-more indicator and a retry button. A click fetches the page
		// at the current startPosition.
		footer = (NetWorkView) View.inflate(getApplicationContext(), R.layout.v_net_work_view, null);
		footer.showMoreItem();
		commentListView.addFooterView(footer);

		footer.setNetWorkViewClickListener(new NetWorkViewClickListener() {

			@Override
			public void onClick(View view) {
				requestRecipeComment(false);
			}
		});

		baseAdapter = new BaseAdapter() {

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				ViewHolder holder = null;
				if (view != null) {
					holder = (ViewHolder) view.getTag();
				} else {
					holder = new ViewHolder();
					view = View.inflate(getApplicationContext(), R.layout.v_recipe_comment_item, null);
					holder.pic = (ImageView) view.findViewById(R.id.user_photo);
					holder.picMark = (ImageView) view.findViewById(R.id.user_photo_img_mark);
					holder.nick = (TextView) view.findViewById(R.id.name);
					holder.content = (TextView) view.findViewById(R.id.content);
					holder.date = (TextView) view.findViewById(R.id.time);
					view.setTag(holder);
				}
				final Comment comment = commentLists.get(position);
				// Listeners are rebound on every call because a recycled row still carries the
				// previous row's comment. An author_id of 0 opens no profile.
				holder.pic.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (comment.author_id != 0)
							onUserClick("" + comment.author_id);
					}
				});

				if (!Tools.isEmptyString(comment.user_photo))
					imageViewHolder.request(holder.pic, R.drawable.default_user_photo, comment.user_photo, 100, true);
				else
					holder.pic.setImageResource(R.drawable.default_user_photo);
				UserPhotoHelper.setVerifiedMark(holder.picMark, comment.author_verified);
				// An empty nick or the literal text "null" is replaced with a placeholder. It is
				// written back into the comment, so a later reply prefix uses the placeholder too.
				if (Tools.isEmptyString(comment.author_nick) || comment.author_nick.equals("null")) {
					comment.author_nick = "游客";
				}
				holder.nick.setText(comment.author_nick);
				holder.content.setText(RecipeCommon.getBoldSpan(comment.content));
				holder.date.setText(RecipeCommon.getRelativeTime(comment.time));

				view.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!UserInfo.getInstance(applicationContext).hasLogin())
							onLoginClick(getResources().getString(R.string.need_login));
						else
							replyComment(comment);
					}
				});

				// the author of a comment may also delete it
				if (UserInfo.getInstance(applicationContext).hasLogin()
						&& UserInfo.getInstance(applicationContext).userid.equals(comment.author_id + "")) {
					// The user's own comments get two menu items, index 0 reply and index 1
					// delete, matched by position in OnCommentLongClickListener. Ownership
					// compares the logged-in userid string with author_id turned into a string.
					String[] firstItem = { "回复", "删除" };
					view.setOnLongClickListener(new OnCommentLongClickListener(comment, firstItem));
				} else {
					String[] firstItem = { "回复" };
					view.setOnLongClickListener(new OnCommentLongClickListener(comment, firstItem));
				}
				return view;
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
				return commentLists == null ? 0 : commentLists.size();
			}
		};
		commentListView.setAdapter(baseAdapter);
		scrollListener = new AutoLoadListScrollListener() {
			@Override
			public void request() {
				requestRecipeComment(false);
			}
		};
		commentListView.setAutoLoadListScrollListener(scrollListener);
		// Refresh restarts at offset 0 and passes reset, so the old rows are cleared only when a
		// non-empty first page arrives.
		commentListView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				startPosition = 0;
				requestRecipeComment(true);
			}
		});
	}

	/**
	 * Long-press menu for one comment; the chosen index picks the action, and a one-item menu can
	 * only ever yield reply.
	 */
	private class OnCommentLongClickListener implements OnLongClickListener {

		private Comment comment;
		private String[] menuItem;

		public OnCommentLongClickListener(Comment comment, String[] menuItem) {
			this.comment = comment;
			this.menuItem = menuItem;
		}

		@Override
		public boolean onLongClick(View v) {
			new AlertDialog.Builder(activityContext).setTitle("").setItems(menuItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						replyComment(comment);
					} else if (which == 1) {
						deleteComment(comment);
					}
				}
			}).show();
			// Returning true consumes the long press, so the row's click listener does not also
			// start a reply.
			return true;
		}
	}

	/**
	 * Loads the page at startPosition and appends it, first clearing the list when reset is true.
	 * Auto-load and pull-to-refresh stay off while it runs and are turned back on in the
	 * callbacks. Any earlier list request is cancelled, so only the latest one updates the list.
	 */
	private void requestRecipeComment(final boolean reset) {
		footer.showProgress();
		scrollListener.setFlag(false);
		commentListView.setRefreshable(false);
		if (commentListProtocol != null) {
			commentListProtocol.cancel();
			commentListProtocol = null;
		}
		commentListProtocol = WebAPI.getRecipeComment(applicationContext, recipeId, startPosition, PAGE_SIZE);
		commentListProtocol.startTrans(new OnJsonProtocolResult(CommentList.class) {

			@Override
			public void onResult(final Bean o) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (isDestory())
								return;
							CommentList result = (CommentList) o;
							if (result.comments.isEmpty()) {
								footer.showEnding();
								baseAdapter.notifyDataSetChanged();
								commentListView.onRefreshComplete();
								commentListView.setRefreshable(true);
							} else {
								if (reset) {
									commentLists.clear();
								}
								// Only the first page refreshes the recipe's recents, keeping up
								// to its first two comments: 20 returned keep 2, 1 returned keeps
								// 1.
								if (startPosition == 0 && recipe != null) {
									recipe.recents.clear();
									recipe.recents.addAll(result.comments.subList(0, Math.min(2, result.comments.size())));
								}
								commentLists.addAll(result.comments);
								// The offset grows by PAGE_SIZE, not by the number returned. A
								// short page ends loading anyway, because auto-load is not turned
								// back on.
								startPosition += PAGE_SIZE;
								baseAdapter.notifyDataSetChanged();
								// A full page (20) may have more behind it, so auto-load is
								// re-armed; 13 returned shows the end footer.
								if (result.comments.size() != PAGE_SIZE) {
									footer.showEnding();
								} else {
									footer.showMoreItem();
									scrollListener.setFlag(true);
								}
								commentListView.onRefreshComplete();
								commentListView.setRefreshable(true);
							}
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}

			public void onException(final Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (isDestory())
								return;
							if (commentLists == null)
								commentLists = new ArrayList<CommentList.Comment>();
							// A network failure shows the network message in the footer so it can
							// be retried; any other error just shows the end.
							if (e instanceof IOException) {
								footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
							} else {
								footer.showEnding();
							}
							baseAdapter.notifyDataSetChanged();
							commentListView.onRefreshComplete();
							commentListView.setRefreshable(true);
						} catch (Exception t) {
							Logger.w(t);
						}
					}
				});
			}
		});
	}

	/**
	 * Posts the input as a new comment, or as a reply to currentComment. On success a local copy
	 * is inserted instead of reloading the list.
	 */
	private void addComment() {
		final String edittext = editText.getEditableText().toString();
		// Removes every occurrence of the reply prefix. With replyString "@Tom ", the input "@Tom
		// nice" sends "nice".
		String text = edittext.replace(replyString, "");
		if (Tools.isEmptyString(text.trim())) {
			RecipeCommon.showToast(activityContext, "请输入评论内容", Toast.LENGTH_SHORT);
			showSoftInput();
			return;
		}
		Analytics.onEvent(getApplicationContext(), Analytics.TYPE_COMMENTS_ADD, recipeId, 1, 1, 0, null);
		RecipeCommon.showProgress(activityContext, false);
		if (addCommentProtocol != null) {
			addCommentProtocol.cancel();
			addCommentProtocol = null;
		}
		// Sends the target id, the thread's root id, its type and its author. Replying to comment
		// 7 with parentId 3 sends 7 and 3; to comment 7 with parentId 0 sends 7 and 7; a top-level
		// comment sends 0 for all of them.
		addCommentProtocol = WebAPI.getAddComment(applicationContext, currentComment == null ? 0 : currentComment.id,
				currentComment == null ? 0 : currentComment.parentId == 0 ? currentComment.id : currentComment.parentId, recipeId,
				currentComment == null ? 0 : currentComment.type, text, UserInfo.getInstance(applicationContext).userid,
				currentComment == null ? 0 : currentComment.author_id);
		addCommentProtocol.startTrans(new OnJsonProtocolResult(SimpleBean.class) {
			@Override
			public void onResult(final Bean o) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (isDestory())
								return;
							// The local copy uses the full input, reply prefix included, unlike
							// the text that was sent, and an empty time.
							Comment c = new Comment();
							c.author_id = Integer.valueOf(UserInfo.getInstance(applicationContext).userid);
							c.author_nick = UserInfo.getInstance(applicationContext).nick;
							c.author_verified = UserInfo.getInstance(applicationContext).verified;
							c.content = edittext;
							c.time = "";
							c.user_photo = UserInfo.getInstance(applicationContext).userPhoto;
							editText.setText("");
							// The new comment goes at the reply target's position, just above the
							// target, or at the top. indexOf returning -1 also falls back to 0.
							int index = currentComment == null ? 0 : commentLists.indexOf(currentComment);
							index = index < 0 ? 0 : index;
							commentLists.add(index, c);
							if (recipe != null) {
								// Keeps recents at two or fewer: the size is taken before the
								// insert, so a list of 2 grows to 3 and then drops its last entry.
								int recents = recipe.recents.size();
								recipe.recents.add(0, c);
								if (recents >= 2) {
									recipe.recents.remove(recipe.recents.size() - 1);
								}
								recipe.comments_count++;

								// Hands the updated recipe back to the calling activity.
								Intent result = new Intent();
								result.putExtra("recipe", recipe);
								setResult(Activity.RESULT_OK, result);
							}
							currentComment = null;
							baseAdapter.notifyDataSetChanged();
							RecipeCommon.dismissProgress();
							SocialHelper.syncRecipeComment(activityContext, recipe, c);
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
							if (isDestory())
								return;
							RecipeCommon.dismissProgress();
							if (e instanceof IOException) {
								RecipeCommon.showToast(activityContext, R.string.IOExceptionPoint, Toast.LENGTH_SHORT);
							} else if (e instanceof WebAPIException) {
								RecipeCommon.showToast(activityContext, e.getMessage(), Toast.LENGTH_SHORT);
							} else
								RecipeCommon.showToast(activityContext, R.string.ExceptionPoint, Toast.LENGTH_SHORT);
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Deletes one comment on the server and, on success, removes the same object from
	 * commentLists.
	 */
	private void deleteComment(final Comment comment) {
		RecipeCommon.showProgress(activityContext, false);
		if (deleteCommentProtocol != null) {
			deleteCommentProtocol.cancel();
			deleteCommentProtocol = null;
		}
		deleteCommentProtocol = WebAPI.getDeleteComment(applicationContext, UserInfo.getInstance(applicationContext).userid, comment.id);
		deleteCommentProtocol.startTrans(new OnJsonProtocolResult(SimpleBean.class) {
			@Override
			public void onResult(final Bean o) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isDestory())
							return;
						try {
							commentLists.remove(comment);
							baseAdapter.notifyDataSetChanged();
							RecipeCommon.dismissProgress();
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
						if (isDestory())
							return;
						try {
							RecipeCommon.dismissProgress();
							if (e instanceof IOException) {
								RecipeCommon.showToast(activityContext, R.string.IOExceptionPoint, Toast.LENGTH_SHORT);
							} else
								RecipeCommon.showToast(activityContext, R.string.ExceptionPoint, Toast.LENGTH_SHORT);
						} catch (Exception t) {
							Logger.w(t);
						}
					}
				});
			}
		});
	}

	private void replyComment(final Comment comment) {
		currentComment = comment;
		replyString = "@" + comment.author_nick + " ";
		editText.setText(replyString);
		editText.setSelection(replyString.length());
		showSoftInput();
	}

	private void showSoftInput() {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the keyboard, so it is shown if hidden and hidden if already shown.
		imm.toggleSoftInputFromWindow(editText.getWindowToken(), 0, 0);
	}

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels all three requests and drops pending posts from the handler, so no queued callback
	 * touches the views after this.
	 */
	@Override
	public void free() {
		if (addCommentProtocol != null) {
			addCommentProtocol.cancel();
			addCommentProtocol = null;
		}
		if (commentListProtocol != null) {
			commentListProtocol.cancel();
			commentListProtocol = null;
		}
		if (deleteCommentProtocol != null) {
			deleteCommentProtocol.cancel();
			deleteCommentProtocol = null;
		}
		handler.removeCallbacksAndMessages(null);
		commentLists.clear();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-running getView after onStop freed the images makes each visible row request its
		// picture again.
		if (baseAdapter != null)
			baseAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();
		imageViewHolder.free();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the possibly updated recipe in the memory cache under the key "recipe_datail".
		if (recipe != null)
			MemoryDataCache.setData("recipe_datail", recipe);
	}

	public class ViewHolder {
		private ImageView pic;
		private ImageView picMark;
		private TextView nick;
		private TextView content;
		private TextView date;
	}

	/**
	 * Calls request on every scroll callback while one of the first two items is visible in a
	 * non-empty list, but only after setFlag(true).
	 */
	public abstract class AutoLoadTopListScrollListener implements OnScrollListener {

		private boolean flag_loadmore = false;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if(firstVisibleItem < 2 && totalItemCount != 0) {				
				if (flag_loadmore) 
					request();
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}

		public void setFlag(boolean flag) {
			flag_loadmore = flag;
		}

		public abstract void request();
	}
}
