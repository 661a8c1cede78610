/*
 * Hosts the Unity player inside a NativeActivity and connects it to the CMSMain ad library, the
 * InAppHelper billing helper, Flurry analytics and alarm-based notifications. Unity calls the
 * public methods by name. Methods that touch views hop to the UI thread, and every method answers
 * through UnityPlayer.UnitySendMessage with results packed into '#'-separated strings. Library
 * callbacks from the two listener interfaces come back through the same kind of messages.
 * Separately, onCreate starts a two-step download chain, LoadAd then LoadImage, that fills a
 * non-cancelable promo dialog whose close button stays disabled while a countdown runs. Shared
 * fields such as removeAdsBought, videoRewardID and url are written by callbacks and read by later
 * calls, so the order of those calls matters.
 */
package com.zalmerio.hospital.veterinarian.clinic;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.evbedex.IApp;
import com.evbedex.InAppHelper;
import com.kovacnicaCmsLibrary.CMSMain;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so CMSMain and InAppHelper can call back into this activity;
 * InAppHelper gets it through setListener in onCreate, and CMSMain.resume receives this activity
 * in both arguments.
 */
public class UnityPlayerNativeActivity extends NativeActivity implements CMSMain.CMSMainInterface, InAppHelper.InAppHelperInterface
{	
    /**
     * Becomes true in onQueryInventory once the owned products include inapp.removeads; after that
     * ShowBanner, ShowStartInterstitial and ShowInterstitial do nothing, while stickees and video
     * rewards ignore it. Nothing here resets it to false.
     */
    public boolean removeAdsBought = false;	
    
    /**
     * Overlay container added on top of the Unity view in onCreate; ShowBanner swaps its single
     * child and HideBanner empties it, both on the UI thread.
     */
    private LinearLayout layout;
    
    /**
     * Image shown in the promo dialog; it stays blank until LoadImage delivers a bitmap, and
     * tapping it opens url.
     */
    ImageView img;

    /**
     * Action ID of the last ShowVideoReward call, read later by onRewardForVideo to tell Unity
     * which reward was earned.
     */
    String videoRewardID;

    protected UnityPlayer mUnityPlayer; // don't change the name of this variable; referenced from native code
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Input goes straight to Unity, and whatever injectEvent returns is passed back to Android
        // as the handled flag.
        return mUnityPlayer.injectEvent(event);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    } 
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    // Multiple-key events go to Unity, everything else is handled normally
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
    
    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        //ADS    		    
    	img = new ImageView(this); 	
    	img.setScaleType(ImageView.ScaleType.FIT_XY); 
    	img.setAdjustViewBounds(true); 
    	// Full width and natural height inside the RelativeLayout; FIT_XY stretches the bitmap to
    	// fill that box.
    	img.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); 
    	       	
        // The image and the positive button both open url. LoadAd sets url before it starts the
        // image download, so url is set by the time the dialog can be seen.
        img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        startActivity(i);
			}
		});
            
        // Starts the promo fetch at once; the dialog appears only if both the JSON and the image
        // load.
        new LoadAd(this).execute("");
        
        RelativeLayout top_layout = new RelativeLayout(this);
        top_layout.addView(img);
        
        top_layout.setBackgroundColor(Color.parseColor("#ffffff"));
        // The dialog is built here but shown only from LoadImage.onPostExecute;
        // setCancelable(false) stops back presses and outside taps from dismissing it, leaving the
        // two buttons as the only way out.
        dial = new AlertDialog.Builder(this).create();
        dial.setView(top_layout);
        dial.setCancelable(false);
        dial.setButton(DialogInterface.BUTTON_POSITIVE, "Показать", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });
        
        // The negative button has no action of its own because AlertDialog dismisses itself after
        // any button click. countDownClose overwrites this label on its first tick.
        dial.setButton(DialogInterface.BUTTON_NEGATIVE, "Закрыть (5)", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	
            }
        });

        
        //END ads
        
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before any content is set, so the title bar is removed
        // before super.onCreate and setContentView.
        super.onCreate(savedInstanceState);
        
        // Passing null keeps NativeActivity from taking the window surface for native drawing, so
        // the UnityPlayer view set as content below can render into the window.
        getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        mUnityPlayer = new UnityPlayer(this);
        // Fullscreen is applied only when the Unity setting hide_status_bar is true, and it
        // defaults to true when the setting is absent.
        if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
            getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        /**************************************************/
        
        	layout = new LinearLayout(UnityPlayer.currentActivity);
            // Add an ad.
        	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    		// The banner container is pinned top-centre and sized to its content; because it is a
    		// child of the UnityPlayer view, it is layered over the game.
    		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    		layout.setLayoutParams(layoutParams);
        	mUnityPlayer.addView(layout);

        
        /**************************************************/
        
        setContentView(mUnityPlayer);
        // Gives the Unity view focus so key events reach it.
        mUnityPlayer.requestFocus(); 
        
       			// The listener is set before init so billing callbacks such as onInAppLoad and
       			// onQueryInventory can reach this activity.
       			InAppHelper.getInstance(this).setListener(this);
       			InAppHelper.getInstance(this).init();
       			    

            // Get intent extras
            Intent intent = getIntent();
            // Launch extras are kept for IsNotificationClicked; only the intent present at
            // creation is read.
            extras = intent.getExtras();

            // The CMSfromServer resource string picks the mode: YES in any letter case passes
            // true, and any other value passes false.
            if (getString(R.string.CMSfromServer).equalsIgnoreCase("YES")) {
				CMSMain.startCMS(true);
			} else {
				CMSMain.startCMS(false);
			}
            
		//Flurry	
            FlurryAgent.setLogEnabled(false);
            // Flurry is initialised here, before the session calls in onStart, which Android runs
            // after onCreate.
            FlurryAgent.init(this,MY_FLURRY_APIKEY);
            
            
          //LisatenerFor Immersive mode UI changed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
            UiChangeListener();
            }

    }
    // Quit Unity
    @Override protected void onDestroy ()
    {
    	// closeTimer stays null unless an ad image arrived, hence the check. Cancelling stops
    	// ticks that would touch the dialog button after destruction, and dismissing keeps the
    	// dialog window from staying attached to a finished activity.
    	if (closeTimer != null) closeTimer.cancel();
    	dial.dismiss();
    	// The billing helper is released before Unity quits, while the activity is still intact.
    	InAppHelper.getInstance(this).destroy();
        mUnityPlayer.quit();
        super.onDestroy();
    }
    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        // CMSMain is paused right after the platform call and before Unity, mirroring onResume,
        // where it is resumed before Unity.
        CMSMain.pause(this);
        mUnityPlayer.pause();
    }
    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        CMSMain.resume(this,this);
        mUnityPlayer.resume();
    }
    
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }
    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
    
    
    /****************************************************/
    
    
    @Override
	public void onCMSReady(boolean loadStatus) {
    	
    	if (loadStatus){
    		// Readiness is reported to OnCMSReady as the literal strings true or false.
    		UnityPlayer.UnitySendMessage("WebelinxCMS", "OnCMSReady", "true");
    	}else
    	{
    		UnityPlayer.UnitySendMessage("WebelinxCMS", "OnCMSReady", "false");
    	}

	}

	@Override

	public void bannerAvaiableForActionID(String actionID) {
	}

	@Override
	public void bannerUnavaibleForActionID(String actionID) {
		// When the library has no banner for the action, Unity is told to show its own in-game
		// banner instead.
		UnityPlayer.UnitySendMessage("WebelinxCMS", "ShowWebelinxBanner", "BannerShown");
		
	}

	@Override
	public void fullScreenADdisplayedForActionID(String actionID) {
	}

	@Override
	public void fullScreenADclosedForActionID(String actionID) {
		// Closing the full-screen ad for action ID 4 finishes the activity; closing the ad for any
		// other ID changes nothing here.
		if (actionID.equalsIgnoreCase("4"))
		{

			finish();

		
		}
	}

	@Override
	public void nativeAvaiableForActionID(String actionID) {
		
	}

	@Override
	public void startInterstitialAvaiableForActionID(String actionID) {
		
	}

	@Override
	public void stickeeAvaiableForActionID(String actionID) {
		
	}

	@Override
	public void stickeeViewAvaiableForActionID(String actionID) {
		
	}

	@Override
	public void onRewardForVideo() {
		// Uses the ID saved by the last ShowVideoReward; if no video was requested yet, the field
		// is null and Unity receives Reward#null.
		UnityPlayer.UnitySendMessage("WebelinxCMS", "VideoRewardStatus", "Reward#"+videoRewardID);
	}
    
    /**
     * Target of the promo image and positive button, written by LoadAd.onPostExecute from the JSON
     * url field.
     */
    String url; 
    
    /**
     * Downloads the promo JSON off the UI thread, then on the UI thread parses it, stores url and
     * starts LoadImage. A failure at any step is only logged, and the chain stops there.
     */
    class LoadAd extends AsyncTask<String, Void, Void> {

		Context mContext;
		/**
		 * Holds the whole response body buffered in memory, so onPostExecute can read it on the UI
		 * thread without network access.
		 */
		public InputStream is=null;
		public String result=null;
		String res="";

		public LoadAd(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				String link = "http://ads.example/ads/index.html";

				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(link); 
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = new ByteArrayInputStream(EntityUtils.toByteArray(httpEntity));
				Log.e("log_tag", "connection success");

				res = params[0];

			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection" + e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			try {
				// When the request failed, is is still null, so building the reader throws and the
				// outer catch only logs; no image is requested and the dialog stays hidden.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					// readLine drops line breaks, so the lines are joined without separators; JSON
					// parsing does not depend on them.
					sb.append("" + line);
				}

				is.close();
				result = sb.toString();
				
				try {
					// If the body is not a JSON object or has no url string, the exception is only
					// logged and LoadImage is never started.
					JSONObject jsonObject = new JSONObject(result);
					
						try {
							url = jsonObject.getString("url");
							// The image is requested only after url has been assigned, so the
							// dialog never opens before its link is known.
							new LoadImage().execute("http://ads.example/ads/logo.png");
							} catch (JSONException e) {
							e.printStackTrace();
							}
					} catch (Exception e) {
					Log.i("Exception", e.toString());
					}
			System.out.println(result);
				Log.w("RESULT",result);


			} catch (Exception e) {
				Log.i("log_tag", " " + e.toString());
			}

		}
	}
    
    
    /**
     * Fetches the promo bitmap on a background thread and, on success, shows the dialog and starts
     * its close countdown. A null bitmap, from any download or decode failure, leaves everything
     * hidden.
     */
    private class LoadImage extends AsyncTask<String, String, Bitmap> {
        Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
        }
        protected Bitmap doInBackground(String... args) {
                try {
                    InputStream is = (InputStream)new URL(args[0]).getContent();
                    // decodeStream returns null for data it cannot decode, and onPostExecute
                    // treats that as failure.
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                   
                } catch (Exception e) {
                    e.printStackTrace();
                    
                }
              
            return bitmap;


        }

        protected void onPostExecute(Bitmap image) {

            if(image != null){                
                img.setImageBitmap(image);               
                // show() must come before countDownClose because AlertDialog creates its buttons
                // only when shown; before that, getButton would return null.
                dial.show();
                countDownClose();
            }
        }
        // Keeps the close button disabled for a 10 second countdown
        void countDownClose()
        {
        	dial.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        	// Ticks about once a second for 10 s, and the label shows whole seconds left: 7400 ms
        	// remaining gives 7400 / 1000 = 7. The timer is kept in closeTimer so onDestroy can
        	// cancel it.
        	closeTimer = new CountDownTimer(10000, 1000) {

			     public void onTick(long millisUntilFinished) {
			    	 dial.getButton(DialogInterface.BUTTON_NEGATIVE).setText("Закрыть (" + millisUntilFinished / 1000 + ")");
			     }

			     public void onFinish() {
			    	 // At the end the count is dropped from the label and the button becomes
			    	 // usable.
			    	 dial.getButton(DialogInterface.BUTTON_NEGATIVE).setText("Закрыть");
			    	 dial.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
			     }
			  }.start();
        }
    }
    
    
    /**
     * Created in onCreate and shown only by LoadImage; onDestroy dismisses it whether or not it
     * was ever shown.
     */
    AlertDialog dial;
    /**
     * Stays null until countDownClose starts the countdown.
     */
    CountDownTimer closeTimer;
    
    /**
     * API key passed to FlurryAgent.init in onCreate.
     */
    private String MY_FLURRY_APIKEY = "YOUR_FLURRY_API_KEY";

    
//  Flurry 
    
  @Override
  protected void onStart()
      {
          super.onStart();
          // Session tracking follows the visible lifetime: it starts after super.onStart and ends
          // in onStop before super.onStop.
          FlurryAgent.onStartSession(this);
      }
      
      @Override
      protected void onStop()
      {
          FlurryAgent.onEndSession(this);
          super.onStop();
      }

    public void HideBanner()
    {
       // Views may only be changed on the UI thread, so the removal is posted there.
       UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            
            @Override
            public void run()
            {
            	layout.removeAllViews();
 
        
             
            }
        });
    }
	 
	 
	 
	 public void ShowBanner(String ID)
	    {
	       

				// The ad-free check runs on the calling thread before anything is posted; when it
				// is set, Unity receives no reply at all.
				if (!removeAdsBought)
				 {
	            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
	            {
	                
	                @Override
	                public void run()
	                {

	                	// A null group means no banner is ready for this ID, and Unity then gets
	                	// BannerStatus NotReady.
	                	ViewGroup group = CMSMain.bannerViewForActionID(UnityPlayerNativeActivity.this, ID);
	                	
	                	if (group != null)
	                	{
							// Clearing first keeps at most one banner in the container.
							layout.removeAllViews();
							// Posting to the new banner defers the height read until after the
							// next layout pass; an immediate layout.getHeight() would not yet
							// reflect the banner that was just added.
							layout.addView(group);
	                		
		                	//SET CMS banner height 
		     				group.post(new Runnable() {

							  @Override
							  public void run() {
								  UnityPlayer.UnitySendMessage("WebelinxCMS", "SetCMSBannerHeight",Integer.toString(layout.getHeight()));
							  }  
							 });
		     				

	                		
	                		// Both messages carry the same payload: the first reports the banner
	                		// state, and the second asks Unity to drop its own banner.
	                		UnityPlayer.UnitySendMessage("WebelinxCMS", "BannerStatus", "BannerShown");
	         				UnityPlayer.UnitySendMessage("WebelinxCMS", "HideWebelinxBaner", "BannerShown");
	         				
	                	} 
	                	else
	                	{
	                	UnityPlayer.UnitySendMessage("WebelinxCMS", "BannerStatus", "NotReady");
	                	}
	                }
	            });
				 }
	        
	    }
	 
	 
	 
	  public void ShowStickeeAds(final String ID)
	    {
	    		 // Stickees are not gated by removeAdsBought. Success is reported as a ShowMessage
	    		 // text, and failure as StickeeStatus NotReady#ID, for example NotReady#12.
	    		 UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		            {
		                
		                @Override
		                public void run()
		                {
		                	if (CMSMain.showStickeeForActionID(UnityPlayerNativeActivity.this, ID))
		                	{
		                		UnityPlayer.UnitySendMessage("WebelinxCMS", "ShowMessage", "Prikazan je Stickee sa ID-jem "+ID);
		                	}
		                	else
		                	{
		                		UnityPlayer.UnitySendMessage("WebelinxCMS", "StickeeStatus", "NotReady#"+ID);
		                	}

		                }});
	        
	    }
	    
	    
	    
	    public void HideStickeeAds(final String ID)
	    {
	    	// Unlike the show call, this runs on the calling thread and sends no reply.
	    	CMSMain.hideStickeeForActionID(this, ID);
	    }
	    
	    
	    
	    public void ShowVideoReward(final String ID)
	    {
	    	
	    	// Stored before posting so onRewardForVideo can tag the reward; each call overwrites
	    	// it, so only the most recent request's ID is reported.
	    	videoRewardID = ID;
	        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
	        {
	            
	            @Override
	            public void run()
	            {
	            	if (CMSMain.showVideoRewardlForActionID(UnityPlayerNativeActivity.this, ID))
	            	{
	            		UnityPlayer.UnitySendMessage("WebelinxCMS", "ShowMessage", "Prikazan je VideoReward sa ID-jem "+ID);
	            	} 
	            	else
		                	{
		                		UnityPlayer.UnitySendMessage("WebelinxCMS", "VideoRewardStatus", "NotReady#"+ID);
		                	}
	            
	            }
	        });
	}
	    
	    //Start interstitials
	    
	    public void ShowStartInterstitial(final String ID)
	    {
	    	// Both interstitial kinds use the same gate and reply shape: on success a ShowMessage
	    	// text plus InterstitialShown, otherwise InterstitialStatus NotReady#ID.
	    	if (!removeAdsBought)
			 {
	    		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		        {
		            
		            @Override
		            public void run()
		            {
		            	
		            
		            	if (CMSMain.showStartInterstitialForActionID(UnityPlayerNativeActivity.this,ID))
		            	{
		            		UnityPlayer.UnitySendMessage("WebelinxCMS", "ShowMessage", "Prikazan je start interstitial sa ID-jem "+ID);

		            		UnityPlayer.UnitySendMessage("WebelinxCMS", "InterstitialShown", "Prikazan je StartInterstitial sa ID-jem "+ID);
		            	}
		            	else
		                	{
		                		UnityPlayer.UnitySendMessage("WebelinxCMS", "InterstitialStatus", "NotReady#"+ID);
		                	}
		            }
		        });
			 }
	    }
	    
	    
	    public void ShowInterstitial(final String ID)
	    {
	    	if (!removeAdsBought)
			 {
	    		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		        {
		            
		            @Override
		            public void run()
		            {
		            	
		            
		            	if (CMSMain.showInterstitialForActionID(UnityPlayerNativeActivity.this,ID))
		            	{
		            		UnityPlayer.UnitySendMessage("WebelinxCMS", "ShowMessage", "Prikazan je interstitial sa ID-jem "+ID);

		            		UnityPlayer.UnitySendMessage("WebelinxCMS", "InterstitialShown", "Prikazan je Interstitial sa ID-jem "+ID);
		            	}
		            	else
		                	{
		                		UnityPlayer.UnitySendMessage("WebelinxCMS", "InterstitialStatus", "NotReady#"+ID);
		                	}
		            }
		        });
			 }
	    }
	    

	   
	  

	  public void getValueFromServer (String menuID,String field)
	    {
	    	
			// The reply packs value, menu ID and field into one string, for example value 5 for
			// menu main and field coins gives 5#main#coins. A value that itself contains # makes
			// the split ambiguous.
			UnityPlayer.UnitySendMessage("WebelinxCMS", "ReturnedValueFromServer", CMSMain.valueOfFieldForOptionID(this, menuID, field)+"#"+menuID+"#"+field);	    	    	    	
	    }
	    
	  public void GetCurrentTimeFromServer()
	    {
	    	
	    	// The result arrives asynchronously in onGetCurrentServerTime.
	    	CMSMain.getCurrentServerTime();
	    }
    
    
  //BILLING metode

    
    @Override
    public void onQueryInventory(ArrayList<IApp> iAppsList, int status)
    {
    
    	// Any exception while building the string is swallowed, and Unity then receives neither
    	// message.
    	try
    	{
    		if (InAppHelper.getInstance(this).getInAppsList() != null)
    		{
    			// Builds sku#price#owned for each product and joins the entries with !, for
    			// example two products give a#0.99#true!b#1.99#false; no separator follows the
    			// last entry.
    			String s ="";
    			
	    		for (int i = 0; i < InAppHelper.getInstance(this).getInAppsList().size(); i++)
	    		{
	    		s += iAppsList.get(i).getSku()+"#"+ iAppsList.get(i).getPrice()+"#"+iAppsList.get(i).isOwned();
	    		// Owning inapp.removeads switches off later banners and interstitials for the rest
	    		// of this activity's life.
	    		if (iAppsList.get(i).getSku().equals("inapp.removeads") && iAppsList.get(i).isOwned())
	    		{
	    			removeAdsBought = true;
	    		}
	    		Log.d("InApp", " " + s);
	    		if (i <InAppHelper.getInstance(this).getInAppsList().size()-1)
	    		{
	    		s+="!";
	    		}
	    		
	    		}
	    		
	    	
	   			UnityPlayer.UnitySendMessage("WebelinxAndroidInApps", "PriceForAllInApps", s);
	    		Log.d("Minja", " " + s);
	    		
	    		// The connection state is sent only after the inventory string is built, and
	    		// isInternetAvailable blocks the calling thread until the DNS lookup ends.
	    		UnityPlayer.UnitySendMessage("WebelinxAndroidInApps", "InternetConnectionOn", String.valueOf(isInternetAvailable()));
    		}
    	} catch (Exception e)
    	{
    		
    	}
   		}


	
	
	
	public void IsInterstitialAvailable(final String ID)
	{
			
		// The four Is*Available checks run on the calling thread and use the same readiness query;
		// only the message name and payload differ, and the banner reply carries no ID.
		if (CMSMain.isADreadyForActionID(UnityPlayerNativeActivity.this, ID))
		{
			
			UnityPlayer.UnitySendMessage("WebelinxCMS", "InterstitialStatus", "Ready#"+ID);
		}
		
		else
		{
			
			UnityPlayer.UnitySendMessage("WebelinxCMS", "InterstitialStatus", "NotReady#"+ID);
			
		}

	}
	
	public void IsBannerAvailable(final String ID)
	{
			
		if (CMSMain.isADreadyForActionID(UnityPlayerNativeActivity.this, ID))
		{
			
			UnityPlayer.UnitySendMessage("WebelinxCMS", "BannerStatus", "Ready");
		}
		
		else
		{
			
			UnityPlayer.UnitySendMessage("WebelinxCMS", "BannerStatus", "NotReady");
			
		}

	}

	public void IsVideoRewardAvailable(final String ID) 
	{
		
		if (CMSMain.isADreadyForActionID(UnityPlayerNativeActivity.this, ID))
		{
			
			UnityPlayer.UnitySendMessage("WebelinxCMS", "VideoRewardStatus", "Ready#"+ID);
		}
		
		else
		{
			
			UnityPlayer.UnitySendMessage("WebelinxCMS", "VideoRewardStatus", "NotReady#"+ID);
			
		}

	}
	
	
	public void IsStickeeAdsAvailable(final String ID)
	{
		if (CMSMain.isADreadyForActionID(UnityPlayerNativeActivity.this, ID))
		{
			
			UnityPlayer.UnitySendMessage("WebelinxCMS", "StickeeStatus", "Ready#"+ID);
		}
		
		else
		{
			
			UnityPlayer.UnitySendMessage("WebelinxCMS", "StickeeStatus", "NotReady#"+ID);
			
		}

	
	}
	/**
	 * Tells Unity whether the stickee or interstitial action is ready for show.
	 * 
	 * @param ID The stickee or interstitial action ID
	 */


	public void IsADreadyForActionForID(String ID)
	{
		// Same readiness query again, answered under ADstatus with the ID appended, for example
		// Ready#7.
		if (CMSMain.isADreadyForActionID(this, ID))
		{
			
			UnityPlayer.UnitySendMessage("WebelinxCMS", "ADstatus", "Ready#"+ID);
			
		}
		
		else
		{
			
			UnityPlayer.UnitySendMessage("WebelinxCMS", "ADstatus", "NotReady#"+ID);
		}
	}
	 
	
	@Override
	public void onBackPressed()
	{
		// The ad library gets first claim on Back; the default handling runs only when it returns
		// false.
		if (!CMSMain.onBackPressed())
    	{
    	super.onBackPressed();
    	}
	}


	
	public void BuyInApp(String skuID)
	{
		Log.d("InApp", "skuID "+skuID);

		
		// When billing cannot buy, the request is dropped without any reply to Unity.
		if(InAppHelper.getInstance(this).canBuy()){
			InAppHelper.getInstance(this).buyInApp(skuID);
			
		}
		
	}
	
	
	 /**
	  * Schedules a wake-up broadcast to AlarmReceiver time seconds from now, carrying the text and
	  * ID. time must parse as an int: "3600" fires 3,600,000 ms later, and a non-numeric string
	  * throws NumberFormatException.
	  */
	 void SendNotification(String time,String text,int alarmID)
	 {	

			// get a Calendar object with current time
			 NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

			 Calendar cal = Calendar.getInstance();
			 // add 1 minute to the calendar object
			 cal.add(Calendar.MINUTE, 1);
			 Uri alarmUri = Uri.parse("www.google.com");
			 Intent intent = new Intent("stopBugging",alarmUri, getApplicationContext(), AlarmReceiver.class);
			 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
			 intent.putExtra("alarm_message", text);
			 
			 intent.putExtra("alarm_id",alarmID);
			 // alarmID is the request code, so each ID gets its own PendingIntent. Scheduling the
			 // same ID again updates the extras through FLAG_UPDATE_CURRENT, and the new am.set
			 // replaces the earlier alarm.
			 PendingIntent sender = PendingIntent.getBroadcast(this, alarmID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Get the AlarmManager service
			 AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			 am.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() +(Integer.parseInt(time) * 1000L), sender);
	 
			 SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
			 new Date(System.currentTimeMillis() +(Integer.parseInt(time) * 1000L));

	 }
	 
	 void CancelNotification(int alarmID)
	 {
		   NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

	       Calendar cal = Calendar.getInstance();
	       // add 1 minute to the calendar object
	       cal.add(Calendar.MINUTE, 1);
	       Uri alarmUri = Uri.parse("www.google.com");
	       Intent intent = new Intent("stopBugging",alarmUri, getApplicationContext(), AlarmReceiver.class);
	       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);


	       // This intent matches the scheduled one in action, data, component and request code.
	       // Extras are not part of PendingIntent matching, so leaving them out still finds the
	       // alarm to cancel.
	       PendingIntent sender = PendingIntent.getBroadcast(this, alarmID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	      // Get the AlarmManager service
	       AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	      
	       am.cancel(sender);

	 }
	 
	 /**
	  * Extras of the launching intent, taken in onCreate.
	  */
	 Bundle extras;
	 
		public boolean IsNotificationClicked (String test) {

			// Returns false when there are no extras or the key is missing; the argument is not
			// used.
			if (extras !=null)
			{
				if (extras.containsKey("clickedNotification"))
				{

					return extras.getBoolean("clickedNotification");

				}
				
			}
			return false;
		}
    
    
    @Override
    public void onGetCurrentServerTime(Date currentDate) {
		

		// Formatted in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		UnityPlayer.UnitySendMessage("WebelinxCMS", "CurrentTime", sdf.format(currentDate));
	}
    
	@Override
	public void onInAppLoad(boolean available,int requestid) 
	{
		if (available)
		{
			Log.d("InApp", "can buy");
			// The reply is availability as 1 or 0 plus the request ID, for example 1#3.
			UnityPlayer.UnitySendMessage("WebelinxAndroidInApps", "OnInAppLoad", "1"+"#"+String.valueOf(requestid));
		}
		else
		{
			Log.d("InApp", "can NOT buy");
			UnityPlayer.UnitySendMessage("WebelinxAndroidInApps", "OnInAppLoad", "0"+"#"+String.valueOf(requestid));
		}
	}
	
	@Override
	public void onPurchaseInApp(String sku, int status) 
	{
		Log.d("InApp", "status "+ status);
		
		if (sku !=null)
		{
			UnityPlayer.UnitySendMessage("WebelinxAndroidInApps", "InAppBought", sku+"#"+String.valueOf(status));
		}
		else
		{
			// A null SKU still produces a reply, with nothing before the #, for example #1.
			UnityPlayer.UnitySendMessage("WebelinxAndroidInApps", "InAppBought", "#"+String.valueOf(status));
		}
	}
	
	public boolean isInternetAvailable() 
	{
	    boolean isAvailable = false;
	    try 
	    {
	        // The lookup runs on a new thread, but get() waits for it, so the caller is blocked
	        // until DNS answers or fails.
	        FutureTask<InetAddress> lookup = new FutureTask<InetAddress>(new Callable<InetAddress>() {
	            public InetAddress call() throws Exception { return InetAddress.getByName("google.com"); }
	        });
	        new Thread(lookup).start();
	        // An InetAddress never equals a String, so the result is true whenever the name
	        // resolves and false only when the lookup throws.
	        isAvailable = !lookup.get().equals("");
	    } catch(Exception e) 
	    {
	    }
	    return isAvailable;
	}

	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data)
	  {
	  	// The billing helper consumes its own purchase results; other requests go to the default
	  	// handling.
	  	if (!InAppHelper.getInstance(this).onActivityResult(requestCode, resultCode, data))
	  	{
	  		super.onActivityResult(requestCode,resultCode,data);
	  	}
	  }
	 
	 public void FlurryEvent(String eventid)
	 {
		 // Expects name#key#value, for example LevelDone#level#3 logs event LevelDone with
		 // level=3. Fewer than three parts throws ArrayIndexOutOfBoundsException, and parts after
		 // the third are ignored.
		 String[] separated = eventid.split("#"); 
		 Map<String, String> articleParams = new HashMap<String, String>();
		  
		  // Log event parameters
		articleParams.put(separated[1], separated[2]);
		FlurryAgent.logEvent(separated[0], articleParams);

	 }
	 
	 /**
	  * android 4.4 only
	  */
	 public void UiChangeListener()
	 {
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	   {
	    final View decorView = getWindow().getDecorView();
	    decorView
	            .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
	
	                @Override
	                public void onSystemUiVisibilityChange(int visibility) {
	                    // Fires when the fullscreen flag is cleared, for example after the user
	                    // swipes the bars in, and puts the sticky immersive flags back. The
	                    // listener only reacts to changes, so it does not set these flags at
	                    // startup.
	                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
	                    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	                    		{
	                    		decorView
	                            .setSystemUiVisibility(
	                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
	                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
	                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
	                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
	                                    View.SYSTEM_UI_FLAG_FULLSCREEN |

	                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	                            );
	
	                        	}
	                    }
	                }
	            });
	   }
	 }
    

}
