/*
 * Shows a grid of skins fetched from the server, each with a thumbnail, name, price and a button
 * whose state comes from saved preferences, and lets the user buy one with points and download its
 * images. The host activity, which must be a FragmentTabs, supplies the shared ImageFetcher and
 * the thumbnail sizes. onCreateView starts the theme request, whose callbacks fill mAllThemes and
 * refresh ImageAdapter. ImageAdapter reads mAllThemes for every row and picks the button state
 * from the "myskinIDs" and "themeId" preferences. A purchase starts up to three image downloads,
 * and the last one to finish records the theme.
 */
package com.lorroria.easycontrol.main.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroria.easycontrol.main.AssistiveTouchApplication;
import com.lorroria.easycontrol.main.BuildConfig;
import com.lorroria.easycontrol.main.FragmentTabs;
import com.lorroria.easycontrol.main.R;
import com.lorroria.easycontrol.main.bean.Theme;
import com.lorroria.easycontrol.main.http.BaseRequest;
import com.lorroria.easycontrol.main.http.DataProcessor;
import com.lorroria.easycontrol.main.http.GetAllThemesRequest;
import com.lorroria.easycontrol.main.http.GetImageRequest;
import com.lorroria.easycontrol.main.http.HttpAsyncTask;
import com.lorroria.easycontrol.main.http.OnUICallback;
import com.lorroria.easycontrol.main.image.ImageFetcher;
import com.lorroria.easycontrol.main.image.ImageNotification;
import com.lorroria.easycontrol.main.image.Utils;
import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSAgentLogManager;
import com.lorroria.easycontrol.main.ui.DialogBuilder;
import com.lorroria.easycontrol.main.util.AndroidUtils;
import com.lorroria.easycontrol.main.util.PreferenceUtil;
import com.lorroria.easycontrol.main.util.StringUtil;

import java.io.IOException;

import net.youmi.android.offers.OffersManager;
import net.youmi.android.offers.PointsManager;

public class SkinStoreFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "ImageGridFragment";
    private static final String IMAGE_CACHE_DIR = "thumbs";
    
    public enum ThemesButtonStatus {
    	hint,
    	downloading,
    	alrearyDownload,
    	inuse,
    }
    private GridView mGridView;
    private ImageAdapter mAdapter;
    private ImageFetcher mImageFetcher;

    private int mImageThumbSize;
    private int mImageThumbSpacing;
    
    /**
     * Inline spinner from the layout; it is null until onCreateView looks it up, which is why
     * every use is null-checked.
     */
    ProgressBar mShowProgress;
    
    NBSAgentLog log = NBSAgentLogManager.getAgentLog();
    private FragmentTabs mActivity;
    private LayoutInflater mInflater;
    
    /**
     * Themes from the latest server reply or the cached list, each a Theme; null until the first
     * result arrives. Every request callback replaces it wholesale and then notifies the adapter.
     */
    private Object[] mAllThemes;
    /**
     * Dialog built by showCustomDlg. Its button listeners read this field at click time, when
     * build() has returned and the field has been set.
     */
    Dialog dialog = null;
    private AssistiveTouchApplication mApplication;
    public SkinStoreFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The host must be a FragmentTabs or this cast throws. The adapter, fetcher and thumb
        // sizes all come from it before any view exists.
        mActivity = (FragmentTabs)getActivity();
        mAdapter = new ImageAdapter(mActivity);

        mImageFetcher = mActivity.getImageFetcher();
        mImageThumbSize = mActivity.getImageThumbSize();
        mImageThumbSpacing= mActivity.getImageThumbSpacing();
        mApplication = (AssistiveTouchApplication)mActivity.getApplication();
    }

    /**
     * Loads the theme list in the background and shows the inline spinner when the view has made
     * it. Success replaces mAllThemes. onProgress is the other path: it clears the spinner, shows
     * desc as a toast and falls back to the list saved under "lastAllthemes", leaving mAllThemes
     * unchanged when nothing is saved.
     */
    public void getAllThemes() {
    	log.info("image grid getAllThemes");
    	GetAllThemesRequest request = new GetAllThemesRequest(getActivity());
    	final FragmentTabs mainActivity = (FragmentTabs)getActivity();
    	// mShowProgress is still null when this runs before onCreateView has found the spinner.
    	if (mShowProgress != null)
    		mShowProgress.setVisibility(View.VISIBLE);
    	HttpAsyncTask task = new HttpAsyncTask(getActivity(), new OnUICallback() {
    		@Override
			public void onProgress(int progress, String desc) {
				mainActivity.dismisProgress();
				if (mShowProgress != null)
					mShowProgress.setVisibility(View.GONE);
				mainActivity.showToast(desc);
				// Fall back to the last cached theme list
				String allThemes = PreferenceUtil.getInstance(mainActivity).getString("lastAllthemes", null);
				if (!StringUtil.isEmpty(allThemes)) {
					// The cached string goes to the request's string constructor, and its
					// allThemes list is read the same way as a live reply.
					GetAllThemesRequest request = new GetAllThemesRequest(allThemes);
					mAllThemes = request.allThemes.toArray();
					if (mAllThemes != null)
						log.info("themes count:" + mAllThemes.length);
					else
						log.info("themes count:" + 0);
					mAdapter.notifyDataSetChanged();
				}
			}

    		@Override
			public void onGetResult(BaseRequest basequest) {
				mainActivity.dismisProgress();
				GetAllThemesRequest request = (GetAllThemesRequest) basequest;
				// A successful reply replaces the whole list, including any cached fallback shown
				// earlier.
				mAllThemes = request.allThemes.toArray();
				if (mAllThemes != null)
					log.info("themes count:" + mAllThemes.length);
				else
					log.info("themes count:" + 0);
				mAdapter.notifyDataSetChanged();
				if (mShowProgress != null)
					mShowProgress.setVisibility(View.GONE);
			}
        });
    	task.execute(request);
    }
    
    /**
     * Same flow as getAllThemes, but it uses a GetImageRequest and the activity's progress dialog
     * instead of the inline spinner. Here onProgress only shows desc and keeps the current list.
     */
    public void getImage() {
    	log.info("image grid getAllThemes");
    	GetImageRequest request = new GetImageRequest(getActivity());
    	final FragmentTabs mainActivity = (FragmentTabs)getActivity();
    	mainActivity.showProgress("正在下载皮肤，请稍等。。。");
    	HttpAsyncTask task = new HttpAsyncTask(getActivity(), new OnUICallback() {
    		@Override
			public void onGetResult(BaseRequest basequest) {
				mainActivity.dismisProgress();
				GetImageRequest request = (GetImageRequest) basequest;
				mAllThemes = request.allThemes.toArray();
				if (mAllThemes!= null)
					log.info("themes count:" + mAllThemes.length);
				else
					log.info("themes count:" + 0);
            	mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onProgress(int progress, String desc) {
				mainActivity.dismisProgress();
				mainActivity.showToast(desc);
			}
        });
    	task.execute(request);
    }
    
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Kept so that getView and the dialog content can inflate layouts without a container.
    	mInflater = inflater;
    	log.info("image grid oncreateview");
        // A fragment restored with the activity ran onCreate before the activity made these.
        mImageFetcher = mActivity.getImageFetcher();
        mImageThumbSize = mActivity.getImageThumbSize();
        mImageThumbSpacing= mActivity.getImageThumbSpacing();
        final View v = inflater.inflate(R.layout.image_grid_fragment, container, false);
        mGridView = (GridView) v.findViewById(R.id.gridView);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
            	// 2  SCROLL_STATE_FLING
            	// 1  SCROLL_STATE_TOUCH_SCROLL
            	// 0 SCROLL_STATE_IDLE
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Before Honeycomb pause image loading on scroll to help with performance
                    if (!Utils.hasHoneycomb()) {
                        mImageFetcher.setPauseWork(true);
                    }
                } else {
                    // Any state other than a fling resumes loading. On Honeycomb and later, work
                    // is never paused here, so this only undoes a pre-Honeycomb pause.
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        v.findViewById(R.id.navigation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the side menu held by the host activity.
				mActivity.mSlidingView.showLeftOrMain();
			}
		});
        mShowProgress = (ProgressBar) v.findViewById(R.id.waiting);
        // Called after mShowProgress is assigned, so the spinner can show while the list loads.
        getAllThemes();
        // This listener is used to get the final width of the GridView and then calculate the
        // number of columns and the width of each column. The column width is used to set the
        // height of each view so we get square thumbnails.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // mNumColumns is only ever set to 0 below, so this test passes on every
                        // layout pass and the adapter never gets a header row. The listener stays
                        // registered, and setItemHeight returns early when the height is
                        // unchanged.
                        if (mAdapter.getNumColumns() == 0) {
                            // Integer division already drops the remainder, so the floor changes
                            // nothing. Example: width 1080, thumb 300 and spacing 30 give 1080/330
                            // = 3 columns.
                            final int numColumns = (int) Math.floor(
                                    mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                            if (numColumns > 0) {
                                // Continuing the example, 1080/3 - 30 = 330 pixels. This becomes
                                // the row height so that thumbnails come out square.
                                final int columnWidth =
                                        (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
                                mAdapter.setNumColumns(0);
                                mAdapter.setItemHeight(columnWidth);
                                if (BuildConfig.DEBUG) {
                                    Log.d(TAG, "onCreateView - numColumns set to " + numColumns);
                                }
                            }
                        }
                    }
                });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView re-reads the "myskinIDs" and "themeId" preferences for each row, so refreshing
        // here brings button states up to date when the fragment resumes.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Issues a GetImageRequest and replaces the entire list with its result. position and id are
     * not used, and onProgress does nothing, so a failed request leaves the grid as it was.
     */
    @Override
    @TargetApi(16)
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	GetImageRequest request = new GetImageRequest(getActivity());
    	HttpAsyncTask task = new HttpAsyncTask(getActivity(), new OnUICallback() {
    		@Override
			public void onGetResult(BaseRequest basequest) {
				GetImageRequest request = (GetImageRequest) basequest;
				mAllThemes = request.allThemes.toArray();
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onProgress(int progress, String desc) {
			}
    		
        });
    	task.execute(request);
    }
    
    /**
     * The adapter that backs the GridView.
     */
    private class ImageAdapter extends BaseAdapter {

        private final Context mContext;
        private int mItemHeight = 0;
        /**
         * Number of placeholder cells ahead of the themes. Positions below it map to no theme
         * (getItem returns null, view type 1); the rest map to mAllThemes[position - mNumColumns].
         * Example: with 3 columns and 5 themes, getCount is 8 and position 4 is theme 1.
         */
        private int mNumColumns = 0;
        private int mActionBarHeight = 0;
        /**
         * Shared by every thumbnail. It fills the cell until setItemHeight swaps in params with a
         * fixed height.
         */
        private RelativeLayout.LayoutParams mImageViewLayoutParams;

        public ImageAdapter(Context context) {
            super();
            mContext = context;
            mImageViewLayoutParams = new RelativeLayout.LayoutParams(
            			RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

            // Calculate ActionBar height
            TypedValue tv = new TypedValue();
            // mActionBarHeight stays 0 when the theme does not resolve actionBarSize.
            if (context.getTheme().resolveAttribute(
                    android.R.attr.actionBarSize, tv, true)) {
                mActionBarHeight = TypedValue.complexToDimensionPixelSize(
                        tv.data, context.getResources().getDisplayMetrics());
            }
        }

        @Override
        public int getCount() {
            // Size + number of columns for top empty row
            return mAllThemes == null ?
                    mNumColumns + 0 : mAllThemes.length + mNumColumns;
        }

        @Override
        public Object getItem(int position) {
            return position < mNumColumns ?
                    null : mAllThemes[position - mNumColumns];
        }

        @Override
        public long getItemId(int position) {
        	return position < mNumColumns ? 0 : position - mNumColumns;
        }

        @Override
        public int getViewTypeCount() {
            // Two types of views, the normal ImageView and the top row of empty views
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return (position < mNumColumns) ? 1 : 0;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from position, so they stay tied to a theme only while mAllThemes keeps the
            // same order.
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup container) {
            // Recycled views are reused as they are. Every widget below is set again, including
            // the tag and both click listeners, so nothing carries over from the row that used the
            // view before.
            if (convertView == null) {
            	convertView = mInflater.inflate(R.layout.image_grid_item, null);
            }
            // Now handle the main ImageView thumbnails
            final Theme theme = (Theme) mAllThemes[position - mNumColumns];
            // The theme for this row is mAllThemes at position minus the header count, which is 0
            // here, so the position maps straight to the array index.
            final FragmentTabs mainActivity = (FragmentTabs)getActivity();
            final PreferenceUtil preference = PreferenceUtil.getInstance(mainActivity);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.thumbImage);

            // Check the height matches our calculated column width
            if (imageView.getLayoutParams().height != mItemHeight) {
                // Params are replaced only when the height differs, so recycled views that already
                // match skip the change.
                imageView.setLayoutParams(mImageViewLayoutParams);
            }
            TextView imageTitle = (TextView) convertView.findViewById(R.id.imageName);
            TextView price = (TextView)convertView.findViewById(R.id.price);
            final Button buy_now = (Button)convertView.findViewById(R.id.buy_now);
            
            boolean use = false;
            
            String ids = preference.getString("myskinIDs", null);
            // myskinIDs holds ids joined by commas. contains is a plain substring test on that
            // string, not a split into separate ids.
            if (!StringUtil.isEmpty(ids) && ids.contains(theme.getId())) {
            	use = true;
            }
            // Tag: 0 = not bought, 1 = downloaded, 2 = in use
            buy_now.setTag(use ? 1 : 0);
            
            // The tag carries the button state into the click listener: 2 when this id equals the
            // saved "themeId", 1 when owned but not in use, 0 otherwise. The text and colour
            // follow the same three cases.
            if (use) {
            	String currentThemeId = preference.getString("themeId", null);
            	if (theme.getId().equals(currentThemeId)) {
            		buy_now.setText(R.string.using_theme);
            		buy_now.setTag(2);
            		buy_now.setBackgroundColor(mainActivity.getResources().getColor(R.color.buybutton_brown));
            	} else {
            		buy_now.setText(R.string.use_theme);
            		buy_now.setTag(1);
            		buy_now.setBackgroundColor(mainActivity.getResources().getColor(R.color.buybutton_blue));
            	}
            } else {
            	buy_now.setText(R.string.buy_now);
            	buy_now.setTag(0);
            	buy_now.setBackgroundColor(mainActivity.getResources().getColor(R.color.buybutton_gray));
            }
            
            View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Read at click time rather than captured, so it reflects the state set by the
					// latest getView for this button.
					int status = (Integer)buy_now.getTag();
					if (status == 2) {
						return;
					}
					if (status == 1) {
						Toast.makeText(mContext, "皮肤已下载，您可以在“我的皮肤”中使用", Toast.LENGTH_LONG).show();
						return;
					}
					
					// A price above the balance opens the dialog and stops. A price of 0 skips
					// spending, so free themes go straight to download.
					int currencyAmount = PointsManager.getInstance(mActivity).queryPoints();
	            	int spendAmount = theme.getPrice();
	            	if (spendAmount > currencyAmount) {
	            		showCustomDlg();
	            		return;
	            	}
	            	if (spendAmount > 0) {
	            		// spendPoints can still fail after the balance check; in that case a toast
	            		// is shown and nothing is downloaded.
	            		if (PointsManager.getInstance(mActivity).spendPoints(spendAmount)) {
	            			String msg = String.format("已消费%s积分", spendAmount + "");
		            		Toast.makeText(mainActivity, msg, Toast.LENGTH_LONG).show();
	            		} else {
	            			Toast.makeText(mainActivity, "消费积分失败(积分余额不足)", Toast.LENGTH_LONG).show();
	            			return;
	            		}
	            	}
	            	
					if (!AndroidUtils.isNetworkAvailable(mainActivity)) {
						mainActivity.showToast("网络连接错误，请检查网络设置！");
						return;
					}
					if (mShowProgress != null)
			    		mShowProgress.setVisibility(View.VISIBLE);
					// Names are captured as finals so that whichever completion callback finishes
					// last saves the same values.
					final String bg = theme.getBackgroundPicName();
					final String touchIcon = theme.getTouchIconName();
					final String touchIconTrans = theme.getTouchIconTransparentName();
					final String itemiconColor = theme.getItemIconColor(); 
					
					// Up to three downloads run, and each callback sets its own flag on the Theme.
					// The callback that sees isAllDownloaded true saves the image names and
					// colour, appends the id to myskinIDs, stores the serialized Theme under its
					// id and switches to TABS[1]. Example: with myskinIDs "a1", buying "b2" leaves
					// "a1,b2".
					mImageFetcher.downloadImage(DataProcessor.get_image + bg, new ImageNotification() {
						@Override
						public void downloadCompletely() {
							theme.setBgDownloaded(true);
							if (theme.isAllDownloaded()) {
								if (mShowProgress != null)
						    		mShowProgress.setVisibility(View.GONE);
								PreferenceUtil preference = PreferenceUtil.getInstance(mainActivity);
								preference.save("skinBg", bg);
								preference.save("touchiconName", touchIcon);
								preference.save("touchiconTransName", touchIconTrans);
								preference.save("itemiconColor", itemiconColor);
								
								String ids = preference.getString("myskinIDs", null);
								if (ids == null)
									ids = theme.getId();
								else 
									ids += "," + theme.getId();
								preference.save("myskinIDs", ids);
								try {
									preference.save(theme.getId(), StringUtil.toString(theme));
								} catch (IOException e) {
									e.printStackTrace();
								}
								mainActivity.setCurrentTab(FragmentTabs.TABS[1]);
							}
						}
					});
					// Same completion steps as the background download; only the flag it sets
					// differs.
					mImageFetcher.downloadImage(DataProcessor.get_image + touchIcon, new ImageNotification() {
						@Override
						public void downloadCompletely() {
							theme.setIconDownloaded(true);
							if (theme.isAllDownloaded()) {
								if (mShowProgress != null)
						    		mShowProgress.setVisibility(View.GONE);
								PreferenceUtil preference = PreferenceUtil.getInstance(mainActivity);
								preference.save("skinBg", bg);
								preference.save("touchiconName", touchIcon);
								preference.save("touchiconTransName", touchIconTrans);
								preference.save("itemiconColor", itemiconColor);
								
								String ids = preference.getString("myskinIDs", null);
								if (ids == null)
									ids = theme.getId();
								else 
									ids += "," + theme.getId();
								preference.save("myskinIDs", ids);
								try {
									preference.save(theme.getId(), StringUtil.toString(theme));
								} catch (IOException e) {
									e.printStackTrace();
								}
								
								mainActivity.setCurrentTab(FragmentTabs.TABS[1]);
							}
						}
					});
					// The transparent icon is optional; without a name, no third download starts.
					if (!StringUtil.isEmpty(touchIconTrans)) {
						mImageFetcher.downloadImage(DataProcessor.get_image + touchIconTrans, new ImageNotification() {
							@Override
							public void downloadCompletely() {
								theme.setIconTransDownloaded(true);
								if (theme.isAllDownloaded()) {
									if (mShowProgress != null)
							    		mShowProgress.setVisibility(View.GONE);
									PreferenceUtil preference = PreferenceUtil.getInstance(mainActivity);
									preference.save("skinBg", bg);
									preference.save("touchiconName", touchIcon);
									preference.save("touchiconTransName", touchIconTrans);
									preference.save("itemiconColor", itemiconColor);
									
									String ids = preference.getString("myskinIDs", null);
									if (ids == null)
										ids = theme.getId();
									else 
										ids += "," + theme.getId();
									preference.save("myskinIDs", ids);
									try {
										preference.save(theme.getId(), StringUtil.toString(theme));
									} catch (IOException e) {
										e.printStackTrace();
									}
									
									mainActivity.setCurrentTab(FragmentTabs.TABS[1]);
								}
							}
						});
					} else {
						// Sets the flag the third callback would have set, because that callback
						// never runs.
						theme.setIconTransDownloaded(true);
					}
					
				}
			};
			
			// The whole cell and the button share one listener, so both follow the same tag-driven
			// steps.
			convertView.setOnClickListener(listener);
            buy_now.setOnClickListener(listener);
            
            if (!StringUtil.isEmpty(theme.getThemeChineseName())) {
            	imageTitle.setText(theme.getThemeChineseName());
            } else {
            	imageTitle.setText(R.string.no_theme_name);
            }
            // A price of 0 gets its own text; any other price is formatted into theme_price.
            if (theme.getPrice() == 0) {
            	price.setText(getString(R.string.theme_0_price));
            } else {
            	price.setText(getString(R.string.theme_price, theme.getPrice()));
            }

            // Finally load the image asynchronously into the ImageView, this also takes care of
            // setting a placeholder image while the background thread runs
            String url = DataProcessor.get_image + theme.getBackgroundPicName();
            // The thumbnail is the theme's background picture, requested through the shared
            // fetcher into this row's ImageView.
            mImageFetcher.loadImage(url, imageView);
            return convertView;
        }

        /**
         * Sets the item height. Useful for when we know the column width so the height can be set
         * to match.
         */
        public void setItemHeight(int height) {
            // Returning on an equal height stops repeat calls from the layout listener from
            // refreshing the grid on every pass.
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams =
                    new RelativeLayout.LayoutParams(
            			RelativeLayout.LayoutParams.FILL_PARENT, mItemHeight);
            // Gives the shared fetcher the new size before the refresh makes getView load images
            // again.
            mImageFetcher.setImageSize(height);
            notifyDataSetChanged();
        }

        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the menu that holds the clear_cache item handled below.
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			case R.id.clear_cache:
                // The fetcher comes from the host activity, so this clears the cache it holds for
                // every user of it, not only this grid.
                mImageFetcher.clearCache();
                Toast.makeText(
                        getActivity(), R.string.clear_cache_complete_toast,Toast.LENGTH_SHORT).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    
    /**
     * Shown when a theme costs more points than the balance. Both buttons dismiss through the
     * dialog field, and the second one first opens the offers wall.
     */
    public void showCustomDlg(){
    	DialogBuilder customBuilder = new DialogBuilder(mActivity) {
        @Override
        public Dialog build() {
            // 设置dialog的标题
        	mBuilder.setTitle("提示");
        	
            // 在对话框中自定义添加一个View 
        	View content = mInflater.inflate(R.layout.custom_content, null);
    		
    		((TextView)content.findViewById(R.id.content)).setText("您的金币不足，无法兑换皮肤");
        	mBuilder.setContentView(content);
            mBuilder.addButton("我知道了",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	if (dialog != null)
                        		dialog.dismiss();
                        }
                    });
            mBuilder.addButton("免费获取金币",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	OffersManager.getInstance(mActivity).showOffersWall(); 
                    		if (dialog != null)
                        		dialog.dismiss();
                        }
                    });
            return mBuilder.create();
        }};
        // build() is called here directly, and its result is stored in dialog before show, so the
        // button listeners find the field set when clicked.
        dialog = customBuilder.build();
        dialog.show();
    }
}
