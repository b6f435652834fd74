/*
 * Shows ingredient names in a grid that is fetched page by page from WebAPI.getFlatCatalogs.
 * request() runs once when the view is created and again whenever the scroll listener asks for
 * more. Each reply is posted to the handler, appended to the shared ingredients bean, and then the
 * grid adapter is notified. startPosition and the scroll listener's flag carry the paging state
 * from one call to the next. onDestroy cancels the running protocol and drops any posted work, so
 * no update runs after teardown.
 */
package com.cyveren.abiteofchina2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.cyveren.abiteofchina2.App;
import com.cyveren.abiteofchina2.IngredientDetailActivity;
import com.cyveren.abiteofchina2.R;
import com.cyveren.abiteofchina2.WebAPI;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.recipe.bean.ABiteOfChina2IngredientsBean;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.widget.AutoLoadListScrollListener;

public class IngredientsFragment extends BaseFragment {
    private View root;
    private GridView gridView;
    private AutoLoadListScrollListener scrollListener;
    private Protocol protocol;
    private ABiteOfChina2IngredientsBean ingredients;
    /**
     * Items per request; a reply of exactly this many is taken to mean that more may follow.
     */
    private final int PAGE_SIZE = 200;
    /**
     * Offset of the next page; it is advanced by PAGE_SIZE after every reply, whatever the reply's
     * size, so it goes 0, 200, 400 and so on.
     */
    public int startPosition = 0;
    private BaseAdapter adapter;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment; every list and adapter change goes through it.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = View.inflate(getActivity(), R.layout.f_ingredients, null);
        gridView = (GridView) root.findViewById(R.id.ingredient_list);
        scrollListener = new AutoLoadListScrollListener() {
            @Override
            public void request() {
                IngredientsFragment.this.request();
            }
        };
        gridView.setOnScrollListener(scrollListener);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Stays 0 until the first reply creates the bean, so the grid can be bound before
                // any data arrives.
                return ingredients == null ? 0 : ingredients.ingredients.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                if (convertView == null) {
                    convertView = View.inflate(App.app, R.layout.v_ingredient_grid_view_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.textView = (TextView) convertView.findViewById(R.id.name);
                    // Each newly inflated cell gets a one-shot listener that makes it square;
                    // recycled cells keep the size they were given the first time.
                    convertView.getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(convertView));
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                final ABiteOfChina2IngredientsBean.ABiteOfChina2IngredientBean bean = ingredients.ingredients.get(position);
                viewHolder.textView.setText(bean.n);
                // Set on every bind, not only on inflate, so a recycled cell opens the ingredient
                // it now shows rather than the one it was first built for.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(App.app.getApplicationContext(), IngredientDetailActivity.class);
                        intent.putExtra("ingredient_bean", bean);
                        startActivity(intent);
                    }
                });
                return convertView;
            }
        };
        gridView.setAdapter(adapter);
        return root;
    }

    private class ViewHolder {
        private TextView textView;
    }

    /**
     * Makes a view as tall as it is wide just before its first draw; for example, a cell measured
     * 240 px wide gets a height of 240 px.
     */
    private static class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {

        private View view;

        public PreDrawListener(View view) {
            this.view = view;
        }

        @Override
        public boolean onPreDraw() {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int width = view.getMeasuredWidth();
            lp.width = width;
            lp.height = width;
            view.setLayoutParams(lp);
            // The listener is removed before returning, so the resize happens once per view.
            view.getViewTreeObserver().removeOnPreDrawListener(this);
            // Returning false cancels this draw pass, so the view is laid out again with its new
            // height before it is drawn.
            return false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        request();
    }

    private void request() {
        // Clears the auto-load flag while this page is in flight; only a full page sets it again.
        scrollListener.setFlag(false);
        // Any earlier request is cancelled, so only one reply feeds the list at a time.
        if (protocol != null) {
            protocol.cancel();
        }
        protocol = WebAPI.getFlatCatalogs(App.app.getApplicationContext(), startPosition, PAGE_SIZE);
        protocol.startTrans(new Protocol.OnJsonProtocolResult(ABiteOfChina2IngredientsBean.class) {
            @Override
            public void onResult(final Bean o) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ABiteOfChina2IngredientsBean bean = (ABiteOfChina2IngredientsBean) o;
                        if (ingredients == null) {
                            ingredients = new ABiteOfChina2IngredientsBean();
                        }
                        // Appends rather than replaces, so the grid grows by one page per reply.
                        ingredients.ingredients.addAll(bean.ingredients);
                        startPosition += PAGE_SIZE;
                        // Example: offset 0 returns 200 items, so startPosition becomes 200 and
                        // the flag is set again. If it returned 150, startPosition would still
                        // become 200, but the flag would stay cleared and no further page would be
                        // asked for.
                        if (bean.ingredients.size() == PAGE_SIZE) {
                            scrollListener.setFlag(true);
                        }
                        try {
                            gridView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }

            @Override
            public void onException(Exception e) {
                // On failure the data is left as it was; the grid is shown and redrawn, and the
                // flag cleared in request is not set here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            gridView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (protocol != null) {
            protocol.cancel();
            protocol = null;
        }
        // Drops Runnables that replies have already posted, so none of them touches the grid after
        // destroy.
        handler.removeCallbacksAndMessages(null);
    }

}
