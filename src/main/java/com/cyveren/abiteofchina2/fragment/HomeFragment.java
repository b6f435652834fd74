/*
 * Shows the home screen list of episodes, filled first from the cached EpisodesBean and then from
 * a fresh network request. toViewModel flattens episodes, an optional top-headline row and an
 * optional bottom-headline row into viewModels, whose order decides each row's view type in the
 * list adapter. Top headlines go into one reused PairViewPager whose pages each show two
 * headlines. Bottom headlines use a single reused view. Clicks on any headline go through
 * OnHeadlineClickListener, which picks the target screen and the analytics event by headline type.
 * Network results are posted through handler before they touch viewModels or the views.
 */
package com.cyveren.abiteofchina2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.abiteofchina2.App;
import com.cyveren.abiteofchina2.BaseActivity;
import com.cyveren.abiteofchina2.DishDetailActivity;
import com.cyveren.abiteofchina2.DishListActivity;
import com.cyveren.abiteofchina2.EpisodeDetailActivity;
import com.cyveren.abiteofchina2.IngredientDetailActivity;
import com.cyveren.abiteofchina2.MenuActivity;
import com.cyveren.abiteofchina2.R;
import com.cyveren.abiteofchina2.RecipeActivity;
import com.cyveren.abiteofchina2.RecipeListActivity;
import com.cyveren.abiteofchina2.UserActivity;
import com.cyveren.abiteofchina2.WebAPI;
import com.cyveren.abiteofchina2.WebViewActivity;
import com.cyveren.common.AnalyticsHelper;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.PagerAdapter;
import com.cyveren.lib.view.ViewPager;
import com.cyveren.recipe.bean.EpisodesBean;
import com.cyveren.recipe.bean.EpisodesBean.EpisodeBean;
import com.cyveren.recipe.bean.RecommBean.HeadLine;
import com.cyveren.recipe.widget.PairPagerItem;
import com.cyveren.recipe.widget.PairViewPager;
import com.cyveren.repository.CacheRepository;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.widget.ProgressImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeFragment extends BaseFragment{
	
	private View root;
	private ListView listView;
	/**
	 * Created in initList from onViewCreated, so it is null until then; initData checks for that,
	 * but request relies on it already existing.
	 */
	private BaseAdapter baseAdapter;
	
	/**
	 * One entry per list row, in display order. getItemViewType reads the row type from position
	 * and contents, so any change here must be followed by notifyDataSetChanged.
	 */
	private ArrayList<ViewModel> viewModels = new ArrayList<HomeFragment.ViewModel>();
	
	/**
	 * Inflated lazily by getTopLineItem and then returned for every top-headline row.
	 */
	private PairViewPager headlinePager;
	private PagerAdapter headlineAdapter;
	/**
	 * One page per pair of top headlines. It is cleared and refilled in place rather than
	 * replaced, because the pager adapter keeps a reference to this same list.
	 */
	private ArrayList<HeadImageView> headlinePages = new ArrayList<HomeFragment.HeadImageView>();
	
	/**
	 * The request in flight, kept so that a new request can cancel it first.
	 */
	private Protocol episodesProtocol;
	/**
	 * Created by the field initializer, so posted runnables run on the looper of the thread that
	 * constructed the fragment.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Built once by getBottomLineItem and rebound on every call.
	 */
	private View bottomHeadlineView;
	private ImageView bottomHeadlineImageView;
	private TextView bottomHeadlineTextView;
	
	/**
	 * A row is an episode (itemBean set), a top-headline row (topLines non-empty) or a
	 * bottom-headline row (bottomLines non-empty). The empty default lists make episode rows read
	 * as "no headlines" in the getters.
	 */
	public static class ViewModel{
		public EpisodeBean itemBean;
		public ArrayList<HeadLine> topLines = new ArrayList<HeadLine>();
		public ArrayList<HeadLine> bottomLines = new ArrayList<HeadLine>();
	}
	
	/**
	 * Keyed by ad id. Only the presence of a key is checked, not its value, and entries are never
	 * removed while the fragment lives.
	 */
	private Map<Integer, Boolean> reportedAdIds = new HashMap<Integer, Boolean>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the returned view is attached by the fragment framework.
		root = View.inflate(getActivity(), R.layout.f_index, null);
		listView = (ListView) root.findViewById(R.id.list);
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs before onStart in the fragment lifecycle, so the adapter exists before request can
		// use it.
		initList();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Only loads when nothing is shown yet. Coming back after onStop keeps the current rows
		// without requesting again.
		if(viewModels.isEmpty()){
			request();
		}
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
    
    /**
     * Rebuilds the rows first, then the headline pages from whichever row now holds the top lines.
     */
    private void initData(EpisodesBean episodesBean){
    	toViewModel(episodesBean);
    	headlinePages.clear();
    	// The top row sits at 0 when there are no episodes and at 1 otherwise (see toViewModel),
    	// so both positions are tried.
    	ArrayList<HeadLine> list = getTopHeadLineData(0);
    	if(list == null){
    		list = getTopHeadLineData(1);
    	}
		if(list != null){
			// one pager page shows a pair of headlines
			for(int i = 0 ; i < list.size() ; i+=2){
				// Each page gets the whole list and location 1; HeadImageView.request picks its
				// pair from the page position.
				HeadImageView appImageView = new HeadImageView((BaseActivity)getActivity(), list , 1);
				headlinePages.add(appImageView);
			}
		}
		if(baseAdapter != null){
			baseAdapter.notifyDataSetChanged();
		}
    }
    
    private void request(){
    	// Cached data is shown at once, but the network request below still runs to refresh it.
    	EpisodesBean cache = CacheRepository.getInstance(App.app.getApplicationContext()).getEpisodes();
    	if(cache!=null){
    		initData(cache);
    		baseAdapter.notifyDataSetChanged();
    	}else{
    		// The progress indicator is shown only when there is no cache to display; any
    		// exception from it is logged and ignored.
    		try{
    			RecipeCommon.showProgress(getActivity(), false);
    		}catch (Exception e) {
    			Logger.w(e);
    		}
    	}
		// Cancels a previous request so an older response does not arrive after a newer one.
		if(episodesProtocol != null){
			episodesProtocol.cancel();
			episodesProtocol = null;
		}
		episodesProtocol = WebAPI.getEpisodes(App.app, 0 , 100);
    	episodesProtocol.startTrans(new Protocol.OnJsonProtocolResult(EpisodesBean.class) {
			@Override
			public void onResult(final Bean bean) {
				// The callback's thread is not assumed; the update is moved to handler's thread.
				handler.post(new Runnable() {
        			@Override
        			public void run() {
        				// The fragment has been detached, so the result is dropped.
        				if(getActivity() == null){
        					return ;
        				}
        				try{
        					initData((EpisodesBean)bean);
        		    		baseAdapter.notifyDataSetChanged();
        			    	RecipeCommon.dismissProgress();
        				}catch (Exception e) {
        					Logger.w(e);
        				}
        			}
        		});
			}
			@Override
			public void onException(Exception e) {
				Logger.w(e);
				// On failure viewModels keeps its previous contents. If it is still empty, the
				// next onStart tries again.
				handler.post(new Runnable() {
        			@Override
        			public void run() {
        				try{
        			    	RecipeCommon.dismissProgress();
        				}catch (Exception e) {
        					Logger.w(e);
        				}
        			}
        		});
			}
		});
    }
    
    /**
     * Blocks the calling thread for five seconds, builds five placeholder episodes, then hands
     * them to initData through handler.
     */
    private void loadSampleEpisodes(){
    	try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	final EpisodesBean episodesBean = new EpisodesBean();
    	for(int i = 0 ; i < 5 ; i ++){
	    	EpisodeBean bean = new EpisodeBean();
	    	bean.t = "1231231asdasdasdasdasdasdasdasdasd";
	    	bean.v_img = "";
	    	bean.e_img = "http://images.example/upload/sample.jpg";
	    	episodesBean.episodes.add(bean);
    	}
    	
    	handler.post(new Runnable() {
			@Override
			public void run() {
				initData(episodesBean);
	    		baseAdapter.notifyDataSetChanged();
			}
		});
    }
    
    /**
     * For example 3 episodes with both headline kinds give [E0, Top, E1, E2, Bottom]; 0 episodes
     * with both give [Top, Bottom].
     */
    private void toViewModel(EpisodesBean episodesBean){
    	viewModels.clear();
    	for(int i = 0 ; i < episodesBean.episodes.size() ; i ++){
    		ViewModel viewModel = new ViewModel();
    		viewModel.itemBean = episodesBean.episodes.get(i);
    		viewModels.add(viewModel);
    	}
    	
    	if(episodesBean.top_headlines != null && !episodesBean.top_headlines.isEmpty()){
    		ViewModel viewModel = new ViewModel();
    		viewModel.topLines = episodesBean.top_headlines;
    		// With 0 or 1 episodes the top row is appended, giving [Top] or [E0, Top], because
    		// index 1 would be out of range for an empty list.
    		if(viewModels.size() <= 1){
    			viewModels.add(viewModel);
    		}else{
    			viewModels.add(1, viewModel);
    		}
    	}
    	

    	// The bottom row is always last, which is where getBottomHeadLineData and getItemViewType
    	// look for it.
    	if(episodesBean.bottom_headlines != null && !episodesBean.bottom_headlines.isEmpty()){
    		ViewModel viewModel = new ViewModel();
    		viewModel.bottomLines = episodesBean.bottom_headlines;
    		viewModels.add(viewModel);
    	}
    	
    }
    
    private static class ImageItemViewHolder{
    	ProgressImageView imageView;
    	TextView textView;
    	ImageView adImage;
    }
    
    /**
     * Builds or reuses an episode row, then binds the cover image, the title and the optional ad
     * badge, and sets the row's click target.
     */
    private View getImageItem(View convertView, final int position, final EpisodeBean bean){
    	ImageItemViewHolder viewHolder = new ImageItemViewHolder();
    	if(convertView == null){
    		convertView = View.inflate(App.app, R.layout.v_index_episode, null);
    		viewHolder = new ImageItemViewHolder();
    		viewHolder.imageView = (ProgressImageView) convertView.findViewById(R.id.image);
    		viewHolder.textView = (TextView) convertView.findViewById(R.id.text);
    		viewHolder.adImage = (ImageView) convertView.findViewById(R.id.ad_image);
    		final View temp = viewHolder.imageView;
    		{
            // One-shot listener that sets the image height to 300/620 of its width before the
            // first draw. For example, a width of 620 gives 300, and a width of 1080 gives 522.
            // Returning false skips that frame so the next draw uses the new size.
            temp.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {  
                    @Override  
                    public boolean onPreDraw() {
                		int width = temp.getWidth();  
                		int height = (int)(width*300f/620);
                		ViewGroup.LayoutParams lp =  temp.getLayoutParams();
                		lp.width = width;
                		lp.height = height;
                		temp.setLayoutParams(lp);
                		
                    	temp.getViewTreeObserver().removeOnPreDrawListener(this);
                        return false;  
                    }  
                });  
    		}
    		// The holder stays on the view so that a recycled convertView skips the findViewById
    		// calls.
    		convertView.setTag(viewHolder);
    	}else{
    		viewHolder = (ImageItemViewHolder) convertView.getTag();
    	}
    	try{
    		viewHolder.imageView.requestImage(imageViewHolder, bean.e_img, -1, false);
    		viewHolder.textView.setText(bean.t);
    		// An episode without t_ad hides the badge, so a recycled row does not keep the
    		// previous row's ad.
    		if(bean.t_ad != null){
    			viewHolder.adImage.setVisibility(View.VISIBLE);
    			viewHolder.adImage.setTag(bean.t_ad);
    			imageViewHolder.request(viewHolder.adImage, R.drawable.translucent_background , bean.t_ad.image_url);
        		// reportedAdIds stores ad ids that have already been reported in this fragment, so this
        		// event is sent at most once per id.
        		if(reportedAdIds.get(bean.t_ad.id) == null){
        			reportedAdIds.put(bean.t_ad.id, true);
        			Analytics.onEvent(getActivity(), Analytics.TYPE_AD, bean.t_ad.id, 0, 1, 0, "");
        		}
        		// A new one-shot listener is added on each bind of an ad row, so the event below
        		// fires again whenever the row is rebound.
        		final View temp = viewHolder.adImage;
        		{
            		temp.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {  
                            @Override  
                            public boolean onPreDraw() {
            					// This ad event is sent on each pre-draw pass that runs this
            					// listener. reportedAdIds above limits only the other event to once per
            					// ad id.
            					Analytics.onEvent(getActivity(), Analytics.TYPE_AD, bean.t_ad.id, 0, 1, 0, "");
                        		ViewGroup.LayoutParams lp =  temp.getLayoutParams();
                        		int w = temp.getMeasuredWidth();
                        		int h = temp.getMeasuredHeight();
                        		// Forces width to twice the measured height, so a measured 150x60
                        		// becomes 120x60.
                        		if(w != 2*h){
                        			w =2*h;
                        		}
                        		lp.width = w;
                        		lp.height = h;
                        		temp.setLayoutParams(lp);
                            	temp.getViewTreeObserver().removeOnPreDrawListener(this);
                                return false;  
                            }  
                        });  
        		}
    		}else{
    			viewHolder.adImage.setVisibility(View.GONE);
    		}
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	
    	
    	// Replaced on every bind so that the click opens the episode now shown in this row, not
    	// the one it showed before recycling.
    	convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(App.app.getApplicationContext(), EpisodeDetailActivity.class);
				intent.putExtra("episode_bean", bean);
				startActivity(intent);
			}
		});
    	return convertView;
    }
    
    /**
     * One pager page holding two headline slots. Every page shares the same full headline list and
     * picks its pair by page position.
     */
    public static class HeadImageView extends PairPagerItem{
    	public ArrayList<HeadLine> headlines = new ArrayList<HeadLine>();
    	/**
    	 * Passed on to the click listener, which sends it as the location in the analytics event.
    	 */
    	private int loction = 0;
    	public BaseActivity activity;
		public HeadImageView(BaseActivity activity, ArrayList<HeadLine> headlines, int location) {
			super( activity, 145, 106);
			this.headlines = headlines;
			this.loction = location;
			this.activity = activity;
		}

		/**
		 * Shows the headline's image when it has an image_url; otherwise it hides the image and
		 * shows display_name as text instead.
		 */
		private void request(final HeadLine headLine , View view){
    		if(Tools.isEmptyString(headLine.image_url)){
    			view.findViewById(R.id.pair_image).setVisibility(View.GONE);
    			view.findViewById(R.id.pair_layout).setVisibility(View.VISIBLE);
    			((TextView)view.findViewById(R.id.pair_text)).setText(headLine.display_name);
    		}else{
    			view.findViewById(R.id.pair_image).setVisibility(View.VISIBLE);
    			view.findViewById(R.id.pair_layout).setVisibility(View.GONE);
    			activity.imageViewHolder.request((ImageView)view.findViewById(R.id.pair_image) ,R.drawable.image_default_color ,  headLine.image_url);
    		}
    		view.setTag(this);
    		view.setOnClickListener( new OnHeadlineClickListener(activity, loction, headLine));
    	}
    	
    	@Override
    	public void request(int position) {
    		int index = position*2;
    		if(index < headlines.size()){
    			HeadLine headLine = headlines.get(index);
    			request(headLine , leftPressLayout);
    		}
    		if(index+1 < headlines.size()){
    			HeadLine headLine = headlines.get(index+1);
    			request(headLine , rightPressLayout);
    		}
		}

		/**
		 * Nothing is released when a page is destroyed; the page object and its views are kept in
		 * headlinePages.
		 */
		@Override
		public void free(int position) {
		}
    }
    
    /**
     * Adapter over listPages, which is the same list object as headlinePages, so getCount follows
     * initData's changes.
     */
    private PagerAdapter getPagerAdapter(final ArrayList<HeadImageView> listPages){
    	{
    		PagerAdapter pagerAdapter = new PagerAdapter() {
    		    @Override
    		    public int getCount() {
    		        return listPages.size();
    		    }
    		    @Override
    		    public int getItemPosition(Object object) {
    		        // POSITION_NONE: pages are always rebuilt on data change
    		        return -2;
    		    }
    		    @Override
    		    public boolean isViewFromObject(View view, Object object) {
    		        // instantiateItem returns the page view itself as the key object, so identity
    		        // comparison is enough here.
    		        return view == object;
    		    }
    		    @Override
    		    public Object instantiateItem(View container, int position) {
    		    	// Data is bound at instantiation, so a page picks up the new headlines when it
    		    	// is recreated after a data change.
    		    	HeadImageView pairLayout = listPages.get(position);
    		    	pairLayout.request(position);
    		        View view = pairLayout.pageView;
    		        ((ViewPager) container).addView(view);
    		        return view;
    		    }
    		    @Override
    		    public void destroyItem(View container, int position, Object object) {
    		    	((ViewPager) container).removeView((View) object);
    		    	// initData may have shrunk the list before an old page is destroyed, for
    		    	// example from 3 pages to 2 while page 2 is removed.
    		    	if(position < listPages.size()){
	    		    	HeadImageView pairLayout = listPages.get(position);
	    		    	pairLayout.free(position);
    		    	}
    		    }
    		 
    		    @Override
    		    public void finishUpdate(View container) {
    		    }
    		    @Override
    		    public void restoreState(Parcelable state, ClassLoader loader) {
    		    }
    		    @Override
    		    public Parcelable saveState() {
    		        // No pager state is saved, and restoreState ignores its argument.
    		        return null;
    		    }
    		    @Override
    		    public void startUpdate(View container) {
    		    }
    		};
    		return pagerAdapter;
    	}
    }
    
    private View getTopLineItem(View convertView, final int position,
			final ArrayList<HeadLine> headlines) {
    	// The pager is built once and returned for every top-line row. convertView and the
    	// headlines argument are not used, because headlinePages already holds the data from
    	// initData.
    	if(headlinePager == null){
    		// Built on the first top-row bind only; later binds reuse the same view and adapter.
    		headlinePager = (PairViewPager) View.inflate(App.app, R.layout.v_pair_view_pager, null);
    		headlineAdapter = getPagerAdapter(headlinePages);
        	headlinePager.setAdapter(headlineAdapter, 145, 106);
    	}
    	// Called on every bind, so the pager sees page changes made by initData.
    	headlinePager.update();
		return headlinePager;
	}
    
    /**
     * Reuses one view for the bottom row and rebinds it to the first bottom headline on each call.
     */
    private View getBottomLineItem(View convertView, final int position, final ArrayList<HeadLine> headlines){
    	if(bottomHeadlineView == null){
    		bottomHeadlineView = View.inflate(App.app, R.layout.v_bottom_headline, null);
    		bottomHeadlineImageView = (ImageView) bottomHeadlineView.findViewById(R.id.image);
    		bottomHeadlineTextView = (TextView) bottomHeadlineView.findViewById(R.id.text);
        	
    		{
    			// One-shot listener that sets the height to 250/640 of the measured width before
    			// the first draw. For example, a width of 640 gives 250, and a width of 1080 gives
    			// 421.
    			bottomHeadlineView.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {  
                    @Override  
                    public boolean onPreDraw() {
                		int width = bottomHeadlineView.getMeasuredWidth();  
                		int height = (int)(width*250/640f);
                		ViewGroup.LayoutParams lp =  bottomHeadlineView.getLayoutParams();
                		lp.width = width;
                		lp.height = height;
                		bottomHeadlineView.setLayoutParams(lp);
                    	bottomHeadlineView.getViewTreeObserver().removeOnPreDrawListener(this);
                    	bottomHeadlineView.getViewTreeObserver().removeOnPreDrawListener(this);
                        return false;  
                    }  
                });  
    		}
        	
    	}
    	// The click target follows the first bottom headline and is rebound on every data change.
    	bottomHeadlineView.setOnClickListener(new OnHeadlineClickListener(getActivity(), 1, headlines.get(0)));
    	// Only reached for type 2 rows, which getItemViewType gives only when bottomLines is
    	// non-empty, so get(0) exists.
    	imageViewHolder.request(bottomHeadlineImageView, R.drawable.translucent_background , headlines.get(0).image_url);
    	bottomHeadlineTextView.setText(headlines.get(0).display_name);
    	return bottomHeadlineView;
    }

    
    private void initList(){
    	// Dispatches each row to one of three builders by the view type from getItemViewType.
    	baseAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int type = getItemViewType(position);
				Logger.e(" Type : "+type+" position : "+position);
				if(type==1){
					// The headline list passed here is not read by getTopLineItem.
					return getTopLineItem(convertView, position, getTopHeadLineData(position));
				}else if(type==2){
					return getBottomLineItem(convertView, position, getBottomHeadLineData());
				}else{
					// Type 0 rows are episode rows, whose itemBean was set by toViewModel.
					return getImageItem(convertView, position, viewModels.get(position).itemBean);
				}
			}
			@Override
			public long getItemId(int position) {
				// Every id is 0 and getItem returns null; nothing here reads either value.
				return 0;
			}
			@Override
			public Object getItem(int position) {
				return null;
			}
			@Override
			public int getCount() {
				return viewModels.size();
			}
			
			@Override
			public int getViewTypeCount() {
				// Matches the three values 0, 1 and 2 that getItemViewType returns.
				return 3;
			}
			
			@Override
			public int getItemViewType(int position) {
				// Top headlines are only looked for at positions 0 and 1, the only places
				// toViewModel puts them.
				if(position == 0 && getTopHeadLineData(0) != null){
					return 1;
				}
				if(position == 1 && getTopHeadLineData(1) != null){
					return 1;
				}
				// Checked after the top-row tests, so a last row that holds top lines stays type
				// 1.
				if(position == viewModels.size()-1 && getBottomHeadLineData() != null){
					return 2;
				}
				return 0;
			}
		};
	listView.setAdapter(baseAdapter);
    }
    
    /**
     * Returns null for a position past the end or a row without top lines, so callers can test the
     * result for null.
     */
    private ArrayList<HeadLine> getTopHeadLineData(int position){
    	if(viewModels.size() <= position){
    		return null;
    	}
    	if(viewModels.get(position).topLines == null || viewModels.get(position).topLines.isEmpty()){
    		return null;
    	}
    	return viewModels.get(position).topLines;
    }
    
    /**
     * Only the last row can hold bottom lines; an empty list also returns null.
     */
    private ArrayList<HeadLine> getBottomHeadLineData(){
    	if(viewModels.size() < 1){
    		return null;
    	}
    	int index = viewModels.size() - 1;
    	if(viewModels.get(index).bottomLines == null || viewModels.get(index).bottomLines.isEmpty()){
    		return null;
    	}
    	return viewModels.get(index).bottomLines;
    }
    
    /**
     * Maps a headline's type to a target screen and a focus-image analytics event that carries the
     * page location. Each branch needs its payload and a non-null activity. Otherwise, or for an
     * unmatched type, the click does nothing.
     */
    private static class OnHeadlineClickListener implements OnClickListener{
    	private HeadLine headLine;
    	private int loction;
    	private Activity activity;
    	public OnHeadlineClickListener(Activity activity, int loction, HeadLine headLine) {
    		this.activity = activity;
    		this.loction = loction;
    		this.headLine = headLine;
    	}
    	@Override
    	public void onClick(View v) {
    		// Types 0 and 4 both need a recipe: 0 opens the recipe, 4 opens the dish list for that
    		// recipe.
    		if(headLine.type == 0 || headLine.type == 4){
	    		if(headLine.recipe != null && activity != null){
	    			Analytics.onEvent(App.app.getApplicationContext(), Analytics.TYPE_FOCUS_IMAGE, headLine.recipe.cook_id, 1, 1, loction, null);
	    			if(headLine.type == 0){
	    				Intent intent = new Intent(App.app.getApplicationContext(), RecipeActivity.class);
		    			intent.putExtra("recipe", headLine.recipe);
		    			intent.putExtra("analytics_source", AnalyticsHelper.RECIPE_DETAIL_SOURCE_TYPE_HOME_AD_POSITION);
		    			activity.startActivity(intent);
	    			}else if(headLine.type == 4){
	    				Intent intent = new Intent(App.app.getApplicationContext(), DishListActivity.class);
		    			intent.putExtra("recipe", headLine.recipe);
		    			intent.putExtra("dish_list_type", DishListActivity.DISH_TYPE_RECIPE);
		    			intent.putExtra("dish_list_title", "这道菜的作品");
		    			activity.startActivity(intent);
	    			}
	    			
	    		}
    		}else if(headLine.type == 1){
    			// A type 1 headline needs a non-empty jump_url, which opens in the web view.
    			if(headLine.adBean != null && activity != null && !Tools.isEmptyString(headLine.adBean.jump_url)){
    				Analytics.onEvent(App.app.getApplicationContext(), Analytics.TYPE_FOCUS_IMAGE, headLine.adBean.id, 1, 1, loction, null);
    				Intent intent = new Intent(App.app.getApplicationContext(), WebViewActivity.class);
    				intent.putExtra("web_view_url", headLine.adBean.jump_url);
    				intent.putExtra("web_view_title", headLine.adBean.title);
    				activity.startActivity(intent);
    			}
    		}else if(headLine.type == 2){
    			if(headLine.menuBean != null && activity != null){
    				Analytics.onEvent(App.app.getApplicationContext(), Analytics.TYPE_FOCUS_IMAGE, headLine.menuBean.id, 1, 1, loction, null);
    				Intent intent = new Intent(App.app.getApplicationContext(), MenuActivity.class);
    				intent.putExtra("menu_bean", headLine.menuBean);
    				activity.startActivity(intent);
    			}
    		}else if(headLine.type == 3){
    			if(headLine.dish != null && activity != null){
    				Analytics.onEvent(App.app.getApplicationContext(), Analytics.TYPE_FOCUS_IMAGE, headLine.dish.dish_id, 1, 1, loction, null);
    				Intent intent = new Intent(App.app.getApplicationContext(), DishDetailActivity.class);
    				intent.putExtra("dish", headLine.dish);
    				activity.startActivity(intent);
    			}
    		}else if(headLine.type == 5 || headLine.type == 6){
    			// Type 5 searches by tag and type 6 by keyword. The string's hashCode is sent as
    			// the numeric analytics id, with the string itself as the extra value.
    			if(!TextUtils.isEmpty(headLine.tagString) && activity != null){
    				Analytics.onEvent(App.app.getApplicationContext(), Analytics.TYPE_FOCUS_IMAGE, headLine.tagString.hashCode(), 1, 1, loction, headLine.tagString);
    				Intent intent= new Intent(App.app.getApplicationContext(), RecipeListActivity.class);
    				intent.putExtra("recipe_list_search_key", headLine.tagString);
    				intent.putExtra("recipe_list_title", headLine.tagString);
    				if(headLine.type == 5){
    					intent.putExtra("recipe_list_type", RecipeListActivity.SEARCH_TYPE_TAG);
    				}else if(headLine.type == 6){
    					intent.putExtra("recipe_list_type", RecipeListActivity.SEARCH_TYPE_KEYWORD);
    				}
    				intent.putExtra("analytics_source", AnalyticsHelper.RECIPE_LIST_SOURCE_TYPE_HOME_AD_POSITION);
    				activity.startActivity(intent);
    			}
    		}else if(headLine.type == 7){
    			if(headLine.activityBean != null && activity != null) {
    				Analytics.onEvent(App.app.getApplicationContext(), Analytics.TYPE_FOCUS_IMAGE, headLine.activityBean.id, 1, 1, loction, null);
    				Intent intent = new Intent(App.app, WebViewActivity.class);
    				intent.putExtra("web_view_url",  headLine.activityBean.url);
    				intent.putExtra("web_view_title", headLine.activityBean.name);
    				activity.startActivity(intent);
    			}
    		}else if(headLine.type == 8){
    			if(headLine.userBean != null && activity != null){
    				// user_id must parse as an int, or parseInt throws before the user screen
    				// opens.
    				Analytics.onEvent(App.app.getApplicationContext(), Analytics.TYPE_FOCUS_IMAGE, Integer.parseInt(headLine.userBean.user_id), 1, 1, loction, headLine.userBean.user_id);
    				Intent intent = new Intent(App.app, UserActivity.class);
    				intent.putExtra("user_bean", headLine.userBean);
    				activity.startActivity(intent);
    			}
    		}else if(headLine.type == 10){
    			if(headLine.episodeBean != null && activity != null){
    				// The episode id is sent both as the numeric id and as a string.
    				Analytics.onEvent(App.app.getApplicationContext(), Analytics.TYPE_FOCUS_IMAGE, headLine.episodeBean.id, 1, 1, loction, headLine.episodeBean.id+"");
    				Intent intent = new Intent(App.app, EpisodeDetailActivity.class);
    				intent.putExtra("episode_bean", headLine.episodeBean);
    				activity.startActivity(intent);
    			}
    		}else if(headLine.type == 11){
    			if(headLine.ingredient != null && activity != null){
    				// The ingredient has no numeric id here, so the hash of its name n stands in,
    				// with the name sent as the extra value.
    				Analytics.onEvent(App.app.getApplicationContext(), Analytics.TYPE_FOCUS_IMAGE, headLine.ingredient.n.hashCode(), 1, 1, loction, headLine.ingredient.n);
    				Intent intent = new Intent(App.app, IngredientDetailActivity.class);
    				intent.putExtra("ingredient_bean", headLine.ingredient);
    				activity.startActivity(intent);
    			}
    		}
    	}
    }
}
