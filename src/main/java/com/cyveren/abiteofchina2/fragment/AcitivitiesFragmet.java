/*
 * Lists activities fetched page by page from WebAPI.getActivites in a pull-to-refresh list with an
 * auto-load footer, and opens a tapped item in WebViewActivity. requestActivity is the single way
 * data is loaded. It shows progress in the footer, blocks auto-load and refresh, cancels any
 * request in flight, and asks for pageSize items from startPosition. Its callbacks post back
 * through handler, append to activityBeans, advance startPosition and re-enable auto-load only
 * after a full page. activityBeans is the adapter's only data, read by getView and the click
 * handler.
 */
package com.cyveren.abiteofchina2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveren.abiteofchina2.App;
import com.cyveren.abiteofchina2.R;
import com.cyveren.abiteofchina2.WebAPI;
import com.cyveren.abiteofchina2.WebViewActivity;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.ActivitiesBean;
import com.cyveren.recipe.widget.NetWorkView;
import com.cyveren.recipe.widget.PullToRefreshListView;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.widget.AutoLoadListScrollListener;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AcitivitiesFragmet extends BaseFragment {
    private View root;
    private PullToRefreshListView listView;
    private BaseAdapter baseAdapter;
    private Protocol protocol;
    private AutoLoadListScrollListener autoLoadListScrollListener;
    private NetWorkView footer;
    /**
     * Offset of the next page: advanced by pageSize after each result and reset to 0 by
     * pull-to-refresh.
     */
    private int startPosition;
    private final int pageSize = 30;
    private ArrayList<ActivitiesBean.ActivityBean> activityBeans = new ArrayList<ActivitiesBean.ActivityBean>();
    /**
     * Bound to the thread that creates the fragment, so posts to it move network callbacks onto
     * that thread before any view is touched.
     */
    private Handler handler = new Handler();

    @Override
    public void showTop() {
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = View.inflate(App.app.getApplicationContext(), R.layout.f_activity, null);
        initUI();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first page is requested only once the view exists, because requestActivity uses
        // footer, listView and autoLoadListScrollListener, which initUI creates.
        requestActivity(false);
    }

    private void initUI() {
        // Rows are recycled through a view holder kept in each row's tag. getItem and getItemId
        // return placeholders, so the click handler reads activityBeans directly.
        baseAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ListItemViewHolder viewHolder;
                if (convertView == null) {
                    convertView = View.inflate(App.app.getApplicationContext(), R.layout.v_activity_list_item, null);
                    viewHolder = new ListItemViewHolder();
                    viewHolder.activityName = (TextView) convertView.findViewById(R.id.activity_name);
                    viewHolder.activityImage = (ImageView) convertView.findViewById(R.id.activity_img);
                    viewHolder.activitySource = (TextView) convertView.findViewById(R.id.activity_source);
                    viewHolder.activityTimeImage = (ImageView) convertView.findViewById(R.id.activity_time_img);
                    viewHolder.activityTimeContent = (TextView) convertView.findViewById(R.id.activity_time_content);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ListItemViewHolder) convertView.getTag();
                }
                ActivitiesBean.ActivityBean bean = activityBeans.get(position);
                viewHolder.activityName.setText(bean.name);
                // Rows without an image URL set the default picture explicitly, so a recycled row
                // never keeps the previous item's image.
                if (!Tools.isEmptyString(bean.image))
                    imageViewHolder.request(viewHolder.activityImage, R.drawable.image_default_color, bean.image);
                else
                    viewHolder.activityImage.setImageResource(R.drawable.image_default_color);

                viewHolder.activitySource.setText(bean.type);
                // getTimeString returns either the end date unchanged or the ended text; the icon
                // test below compares against that exact text, so the two must stay in step.
                String timeString = getTimeString(bean.end_date);
                viewHolder.activityTimeContent.setText(timeString);
                if (timeString.equals("已结束")) {
                    viewHolder.activityTimeImage.setImageResource(R.drawable.activity_end);
                } else
                    viewHolder.activityTimeImage.setImageResource(R.drawable.activity_ing);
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
                return activityBeans.size();
            }
        };
        listView = (PullToRefreshListView) root.findViewById(R.id.activity_list);
        listView.setFastScrollEnabled(true);
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refresh restarts at offset 0 and passes reset=true, so the old rows are cleared
                // only when the new first page arrives, not while the request runs.
                startPosition = 0;
                requestActivity(true);
            }
        });
        autoLoadListScrollListener = new AutoLoadListScrollListener() {
            @Override
            public void request() {
                requestActivity(false);
            }
        };
        listView.setAutoLoadListScrollListener(autoLoadListScrollListener);
        // Besides its progress, more, ending and no-data states, the footer acts as a retry
        // button: a tap requests the page at the current startPosition.
        footer = (NetWorkView) View.inflate(App.app, R.layout.v_net_work_view, null);
        footer.showMoreItem();
        listView.addFooterView(footer);
        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

            @Override
            public void onClick(View v) {
                requestActivity(false);
            }
        });
        listView.setAdapter(baseAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position counts header views such as the pull-to-refresh header, so they are
                    // subtracted. A tap on the footer gives an index past the end, and the
                    // resulting exception is caught and logged.
                    position = position - listView.getHeaderViewsCount();
                    ActivitiesBean.ActivityBean bean = activityBeans.get(position);
                    Intent intent = new Intent(App.app, WebViewActivity.class);
                    intent.putExtra("web_view_url", bean.url);
                    intent.putExtra("web_view_title", bean.name);
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
        });
    }

    /**
     * Parses the end date as yyyy-MM-dd HH:mm:ss in the device's zone and compares it with the
     * current time. Example: an end one hour ahead gives a difference of 3,600,000 ms, above 0, so
     * the string itself is returned for display. A past end, an end equal to now, or text that
     * fails to parse gives the ended text.
     */
    private String getTimeString(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(sdf.parse(dateString));
        } catch (ParseException e1) {
            Logger.w(e1);
            return "已结束";
        }
        Date date;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            Logger.w(e);
            return "已结束";
        }
        long time = date.getTime() - System.currentTimeMillis();
        if (time <= 0)
            return "已结束";

        return dateString;
    }

    /**
     * When shown again, the adapter redraws so end labels are worked out again against the current
     * clock. When hidden, the image loader is freed, and getView requests images again on the next
     * redraw.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }

        } else {
            imageViewHolder.free();
        }

    }

    /**
     * Only one request runs at a time: any pending one is cancelled and replaced. Auto-load and
     * refresh stay off until a callback turns refresh back on, and auto-load returns only after a
     * full page.
     */
    private void requestActivity(final boolean reset) {
        footer.showProgress();
        autoLoadListScrollListener.setFlag(false);
        listView.setRefreshable(false);
        if (protocol != null) {
            protocol.cancel();
            protocol = null;
        }
        protocol = WebAPI.getActivites(App.app.getApplicationContext(), startPosition, pageSize);
        protocol.startTrans(new Protocol.OnJsonProtocolResult(ActivitiesBean.class) {

            @Override
            public void onResult(final Bean bean) {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // A result may arrive after the fragment is destroyed; isDestory()
                            // stops it from touching released views.
                            if (isDestory())
                                return;
                            if (reset) {
                                activityBeans.clear();
                            }
                            ActivitiesBean activities = (ActivitiesBean) bean;
                            activityBeans.addAll(activities.activities);
                            // The offset moves by the requested page size, not by the number of
                            // items received.
                            startPosition += pageSize;
                            // A short page marks the end: the footer shows no-data for an empty
                            // list or the ending state otherwise, and auto-load stays off.
                            // Example: offset 60 returning 12 items ends loading with 72 rows
                            // shown.
                            if (activities.activities.size() < pageSize) {
                                if (activityBeans.isEmpty())
                                    footer.showNoData("还没有活动");
                                else
                                    footer.showEnding();
                            } else {
                                footer.showMoreItem();
                                autoLoadListScrollListener.setFlag(true);
                            }
                            listView.onRefreshComplete();
                            listView.setRefreshable(true);
                            baseAdapter.notifyDataSetChanged();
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
                            // An IOException shows the network error text; other failures are
                            // treated like the end of the list. Either way auto-load stays off and
                            // startPosition is unchanged, so a footer tap retries the same page.
                            if (e instanceof IOException) {
                                footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
                            } else {
                                if (activityBeans.isEmpty())
                                    footer.showNoData("还没有活动");
                                else
                                    footer.showEnding();
                            }
                            listView.onRefreshComplete();
                            listView.setRefreshable(true);
                            baseAdapter.notifyDataSetChanged();
                        } catch (Exception e1) {
                            Logger.w(e1);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Loads again only if nothing has been loaded yet, for example after the first request
        // failed.
        if (activityBeans.size() == 0) {
            requestActivity(false);
        }
    }

    @Override
    public void onDestroy() {
        // super.onDestroy() sets BaseFragment's destroyed flag first. The request in flight is
        // then cancelled and posts already queued on handler are removed, so no queued result
        // handler runs afterwards.
        super.onDestroy();
        if (protocol != null) {
            protocol.cancel();
            protocol = null;
        }
        handler.removeCallbacksAndMessages(null);
        activityBeans.clear();
    }

    /**
     * Per-row view references kept in the row's tag so getView skips findViewById on recycled
     * rows.
     */
    private class ListItemViewHolder {
        private TextView activityName;
        private ImageView activityImage;
        private TextView activitySource;
        private ImageView activityTimeImage;
        private TextView activityTimeContent;
    }
}
