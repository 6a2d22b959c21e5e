/*
 * Shows a news entry's web page in a WebView and keeps a browse history of followed links in the
 * static list Utility.LINK_URLS, with the static cursor Utility.LINK_POSITION. The left and right
 * arrows walk that cursor through the history. On a fresh start, onCreate loads the entry given by
 * the "#Position" extra. setWebView seeds the history from the feed list when it is empty, or
 * reads the history at the given index otherwise, and it installs a WebViewClient. That client
 * catches every link click: it cuts off forward history, appends the new URL and advances the
 * cursor. The back button clears the history and cursor and returns to LocalNewsFeedDetailScreen.
 * Because the history is static, it outlives a recreated activity, and onCreate rebuilds the page
 * from it.
 */
package com.alrerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syvonor.R;
import com.alrerex.base.Screen;
import com.alrerex.utility.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LocalNewsFeedReadMorescreen extends Screen implements View.OnClickListener {
	private static final String CLASSNAME="LocalNewsFeedReadMorescreen";
	private ImageView mBackButton;
	private WebView mWeb;
	private ImageView mLeft_arrow;
	private ImageView mRight_arrow;
	private String mLinkUrl;
	private int mPosition;
	private ProgressBar mWebViewProgress;
	/**
	 * Set by every left-arrow click. Once it is set, a link followed while the cursor is at 0
	 * makes shouldOverrideUrlLoading restart the history with the current page.
	 */
	public static boolean isLeftClick=false;
	/**
	 * True when the activity was recreated from saved state. onPageStarted checks it so that
	 * ReportDetailScreen is not opened again on recreation.
	 */
	public static boolean orientationFlag=false;
	/**
	 * A weak reference lets other code reach the live instance without keeping a finished activity
	 * in memory.
	 */
	public static WeakReference<LocalNewsFeedReadMorescreen> appInstance=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Window features must be requested before setContentView. The progress values
			// reported by the WebChromeClient below go to this window progress feature.
			getWindow().requestFeature(Window.FEATURE_PROGRESS);
			setContentView(R.layout.localnewsfeedreadmorescreen);
			appInstance=new WeakReference<LocalNewsFeedReadMorescreen>(this);
			Bundle bundle = getIntent().getExtras();
	        if(bundle != null){
	        	// Bundle.getInt returns 0 for a missing key, and mPosition also stays 0 when there
	        	// are no extras at all, so the first feed entry is used then.
	        	mPosition = bundle.getInt("#Position");
	        	Utility.logInfo(CLASSNAME, "onCreate", "bundle position=== "+mPosition);
	        }
			mBackButton = (ImageView) findViewById(R.id.BackButton);
			mWeb = (WebView) findViewById(R.id.webview);
			mRight_arrow = (ImageView) findViewById(R.id.right_arrow);
			mLeft_arrow = (ImageView) findViewById(R.id.left_arrow);
			mBackButton.setOnClickListener(this);
			mRight_arrow.setOnClickListener(this);
			mLeft_arrow.setOnClickListener(this);
			mWebViewProgress = (ProgressBar) findViewById(R.id.web_progress);

							try {
									mWeb.getSettings().setJavaScriptEnabled(true);
// show the page load progress and a toast on load errors
			final Activity activity = this;
			mWeb.setWebChromeClient(new WebChromeClient() {
			    public void onProgressChanged(WebView view, int progress) {
			        activity.setProgress(progress * 1000);
			     }
			    });

			// setWebView installs its own WebViewClient afterwards, and that client takes the
			// place of this one.
			mWeb.setWebViewClient(new WebViewClient() {
				    public void onReceivedError(WebView view, int errorCode,
				            String description, String failingUrl) {
				         Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
				     }
				 });

							} catch (Exception e) {
								Utility.logError(CLASSNAME, "oncreate", e, "");
							}
							// A saved state means the screen was recreated. The page is rebuilt
							// from the static link history instead of the intent. orientationFlag
							// stops onPageStarted from opening ReportDetailScreen again; a fresh
							// start clears it.
							if (savedInstanceState != null) {
								orientationFlag=true;
	                            try{
								// The size checks come before the position checks, so with one or
								// two entries the cursor is never examined. For example, with 3
								// entries and cursor 1, only the final branch matches. With one
								// entry the arrow images are left as the layout set them.
								if (Utility.LINK_URLS.size() == 1) {
									setWebView(Utility.LINK_POSITION);
								} else if (Utility.LINK_URLS.size() == 2) {
									mLeft_arrow.setImageResource(R.drawable.leftarrow_r);
									mRight_arrow.setImageResource(R.drawable.rightarrow);
									setWebView(Utility.LINK_POSITION);
								} else if (Utility.LINK_POSITION == Utility.LINK_URLS
										.size() - 1) {
									mRight_arrow.setImageResource(R.drawable.rightarrow);
									mLeft_arrow.setImageResource(R.drawable.leftarrow_r);
									setWebView(Utility.LINK_POSITION);
								} else if (Utility.LINK_POSITION == 0
										&& Utility.LINK_URLS.size() != 0) {
									mRight_arrow.setImageResource(R.drawable.rightarrow_r);
									mLeft_arrow.setImageResource(R.drawable.leftarrow);
									setWebView(Utility.LINK_POSITION);
								} else {
									mRight_arrow.setImageResource(R.drawable.rightarrow_r);
									mLeft_arrow.setImageResource(R.drawable.leftarrow_r);
									setWebView(Utility.LINK_POSITION);
								}
	                        }catch(Exception e){
	                        	Utility.logError(CLASSNAME, "onsavedInstanceState", e, "");
	                        }
							} else {
								orientationFlag=false;
								setWebView(mPosition);
							}

			
		}catch(Exception e){
			Utility.logError(CLASSNAME, "onCreate", e, "");
		}
	}
	/* To set the webview and loading its contents*/ 
	public boolean setWebView(int Position) {
		try {
			// Position has two meanings. With an empty history it is a feed-list index: the
			// entry's link is loaded and becomes the history's first entry. Otherwise it is an
			// index into the history. For example, with an empty history and Position 3, feed
			// entry 3's link becomes LINK_URLS[0].
			if (Utility.LINK_URLS.size() == 0) {
				mLinkUrl = Utility.LOCAL_NEWS_FEED_LIST.get(Position).getFeedLink();

				Utility.LINK_URLS.add(mLinkUrl);
				if(Utility.LINK_URLS.size()==2){
					mLeft_arrow.setImageResource(R.drawable.leftarrow_r);
					mRight_arrow.setImageResource(R.drawable.rightarrow);
				}
			} else {
				mLinkUrl=Utility.LINK_URLS.get(Position).toString();
			}
			mWeb.loadUrl(mLinkUrl);
			Utility.logInfo(CLASSNAME, "setWebView", "link url=== "+mLinkUrl+" Position "+Position);
			Utility.logInfo(CLASSNAME, "setWebView", "Utility.LINK_URLS=== "+Utility.LINK_URLS.size()+" position "+Utility.LINK_POSITION);
	
			try{
				// Each call installs a new client, so its flag starts true again after every
				// setWebView call.
				mWeb.setWebViewClient(new WebViewClient() {
					boolean flag=true;
					@Override
					public void onPageStarted(WebView view, String url,Bitmap favicon) {
						try{
						// With a single history entry and no recreation, the first page start
						// opens ReportDetailScreen. Clearing the flag keeps later page starts seen
						// by this same client, such as redirects, from opening it again.
						if(flag &&Utility.LINK_URLS.size()==1 && !orientationFlag){
							Utility.logVerbose(CLASSNAME, "setWebView", "88888888 ");
							Intent reportDetailIntent = new Intent(LocalNewsFeedReadMorescreen.this ,ReportDetailScreen.class);
						startActivity(reportDetailIntent);
						flag = false;
						}
						super.onPageStarted(view, url, favicon);
						}catch(Exception e){
							Utility.logError(CLASSNAME, "onPageStarted", e, "");
						}
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						try{
						mWebViewProgress.setVisibility(View.VISIBLE);
						// After a left click has returned the cursor to 0, the history is rebuilt
						// as just the current link. The appended URL then becomes entry 1 instead
						// of being added after stale entries.
						if (isLeftClick && Utility.LINK_POSITION==0) {
							Utility.logVerbose(CLASSNAME, "shouldOverrideUrlLoading", "inside condition");
							Utility.LINK_URLS = new ArrayList<String>();
							Utility.LINK_URLS.add(mLinkUrl);

						}
						// Entries after the cursor are dropped, the new link is appended and the
						// cursor moves forward one step onto it. For example, with history [a, b, c]
						// and cursor 1, following d gives [a, b, d] and cursor 2.
						Utility.LINK_URLS.subList(Utility.LINK_POSITION + 1, Utility.LINK_URLS.size()).clear();
						Utility.LINK_URLS.add(url);
						Utility.logInfo(CLASSNAME, "shouldOverrideUrlLoading", "Utility.LINK_URLS.size === "+Utility.LINK_URLS.size());

						Utility.LINK_POSITION++;
						Utility.logInfo(CLASSNAME, "shouldOverrideUrlLoading", "Utility.LINK_URLS inside position=== "+Utility.LINK_POSITION);

						// The history reaches exactly two entries the first time a link is
						// followed from the starting page, and that is when this arrow pair is
						// shown.
						if(Utility.LINK_URLS.size()==2){
							mLeft_arrow.setImageResource(R.drawable.leftarrow_r);
							mRight_arrow.setImageResource(R.drawable.rightarrow);
						}

						// The URL is loaded here by hand because returning true below stops the
						// WebView from loading it on its own.
						mWeb.loadUrl(url);

						}catch(Exception e){
							Utility.logError(CLASSNAME, "shouldOverrideUrlLoading", e, "");
						}

						return true; /* Return true to stop loading in default webView */
					}

					@Override
					public void onPageFinished(WebView view, String url) {
							try {
								Utility.logVerbose(CLASSNAME, "setWebView", "onPageFinished===");
								mWebViewProgress.setVisibility(View.INVISIBLE);
								// The network check runs only while the history holds just the
								// starting page. It walks every network the ConnectivityManager
								// reports and only logs each one's state and type name.
								if (Utility.LINK_URLS.size() == 1){
									try {
										
										final ConnectivityManager connManager;
										connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
										try {
											NetworkInfo networkInfoArray[] = connManager.getAllNetworkInfo();
											int length = networkInfoArray.length;
											for (int iterate = 0; iterate < length; iterate++)
											{
												
													NetworkInfo network = networkInfoArray[iterate];
													Utility.logInfo(CLASSNAME, "onPageFinished", "is n/w isConnected " + network.isConnected());
													Utility.logInfo(CLASSNAME, "onPageFinished", "network.getTypeName() " + network.getTypeName());
													if (network.getTypeName().equals("MOBILE") || network.getTypeName().equals("WIFI"))
													{
														 Utility.logVerbose(CLASSNAME, "onPageFinished", "inside if");
													}
												}
										} catch (Exception e) {
											Utility.logError(CLASSNAME, "on network connected", e, e.toString());
										}
									}
									catch (Exception e) {
										Utility.logError(CLASSNAME, "on network connected", e, e.toString());
									}
								}
									
								super.onPageFinished(view, url);
							} catch (Exception e) {
								Utility.logError(CLASSNAME, "onPageFinished", e, "");
							}
					}
				});
			} catch (Exception e) {
				Utility.logError(CLASSNAME, "setWebView", e, "");
			}
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "setWebView", e, "");
		}
		return true;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return 1;

	}

	@Override
	public void onClick(View v) {
		try{
		// Resetting the static history and cursor makes the next visit to this screen start again
		// from the feed entry's own link. LocalNewsFeedDetailScreen picks its entry from
		// Utility.NEWS_FEED_POSITION, not from this extra.
		if(v == mBackButton){
			param.put("EVENT", "BackButton");
			Intent intent = new Intent(LocalNewsFeedReadMorescreen.this, LocalNewsFeedDetailScreen.class);
			Utility.LINK_URLS =new ArrayList<String>();
			Utility.LINK_POSITION=0;
			intent.putExtra("#Position", mPosition);
			startActivity(intent);
			finish();
		}else if(v == mRight_arrow){
			param.put("EVENT", "RightArrow");
			Utility.logInfo(CLASSNAME, "onClick", "Utility.LINK_URLS.size right === "+Utility.LINK_URLS.size()+"=== "+Utility.LINK_POSITION);
			try{
			// The cursor only advances when it is not already at the last entry. For example, with
			// history [a, b, c]: from cursor 1 it moves to 2, the last entry, and the first branch
			// runs. From cursor 0 it moves to 1 and the middle branch runs.
			if (Utility.LINK_POSITION < Utility.LINK_URLS.size() - 1) {
				Utility.LINK_POSITION = Utility.LINK_POSITION + 1;
			
				if (Utility.LINK_POSITION == Utility.LINK_URLS.size()-1) {
					mWebViewProgress.setVisibility(View.VISIBLE);
					mRight_arrow.setImageResource(R.drawable.rightarrow);
					
						setWebView(Utility.LINK_POSITION);
	
				} else if (Utility.LINK_POSITION > 0) {
					mWebViewProgress.setVisibility(View.VISIBLE);
					Utility.logInfo(CLASSNAME, "onClick", "link mPosition right === "+Utility.LINK_POSITION);
					mRight_arrow.setImageResource(R.drawable.rightarrow_r);
					mLeft_arrow.setImageResource(R.drawable.leftarrow_r);
					setWebView(Utility.LINK_POSITION);
				}
			}
			}catch(Exception e){
				Utility.logError(CLASSNAME, "Right_arrow Click", e, "");
			}
		}else if(v == mLeft_arrow){
			param.put("EVENT", "LeftArrow");
			Utility.logInfo(CLASSNAME, "onClick", "Utility.LINK_URLS.size left === "+Utility.LINK_URLS.size());
			// The flag is set before the bounds check, so even a left click at cursor 0 turns on
			// the history restart in shouldOverrideUrlLoading.
			isLeftClick=true;
			// With history [a, b, c] and cursor 2, a click moves to 1 and the middle branch runs.
			// From cursor 1 it moves to 0 and the first branch runs. At cursor 0 nothing moves.
			if (Utility.LINK_POSITION > 0 && Utility.LINK_POSITION <= Utility.LINK_URLS.size() - 1) {
				Utility.LINK_POSITION = Utility.LINK_POSITION - 1;
				if (Utility.LINK_POSITION == 0) {
					mWebViewProgress.setVisibility(View.VISIBLE);
					mLeft_arrow.setImageResource(R.drawable.leftarrow);
					if (Utility.LINK_URLS.size() == 0) {
					} else {
						mRight_arrow.setImageResource(R.drawable.rightarrow_r);
					}
					// Since the history is not empty here, setWebView treats LINK_POSITION as a
					// history index and reloads that stored URL.
					setWebView(Utility.LINK_POSITION);
				} else if (Utility.LINK_POSITION > 0) {
						mWebViewProgress.setVisibility(View.VISIBLE);
					Utility.logInfo(CLASSNAME, "onClick", "link mPosition left === "+Utility.LINK_POSITION);
					mRight_arrow.setImageResource(R.drawable.rightarrow_r);
					mLeft_arrow.setImageResource(R.drawable.leftarrow_r);
					setWebView(Utility.LINK_POSITION);
				}
			}
		}
		}catch(Exception e){
			Utility.logError(CLASSNAME, "onClick", e, "");
		}super.onClick(v);
	}
}
