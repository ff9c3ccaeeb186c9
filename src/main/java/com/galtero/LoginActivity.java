/*
 * Shows the login screen for one issue, picked by the int extra under ISSUEID_KEY: its title, its
 * cover, and a progress text while authorization runs. The cover comes from the shared
 * ParallelDownloader. Once it arrives or fails, continueAuth shows the cover (or a 1x1 black
 * bitmap in its place), fits it to the view, and starts an AuthorizationProcessor2 with this
 * activity as its listener. Success and free access open DownloadDlgActivity and finish this
 * screen. Other outcomes show the login and coupon form, plus a preview button, a web subscribe
 * button or an in-app subscription questionnaire, depending on preview settings and payment flags.
 * mAuthProcessor, mCoverLoadGroup, issueLoader and mHelper hold the work in progress, and
 * onDestroy releases whichever of them is still set.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.in_app_purchase.playmarket.IabHelper;
import com.in_app_purchase.playmarket.IabResult;
import com.in_app_purchase.playmarket.Inventory;
import com.in_app_purchase.playmarket.Purchase;
import com.galtero.db.AuxDB;
import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.AuthorizationDB2;
import com.galtero.downloader.AuthorizationProcessor2;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.SubscriptionQuestionnaireAndBuyProcessor;
import com.galtero.downloader.SubscriptionsDownloader;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;
import com.rrd.jpt.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LoginActivity extends ManagedActivity implements AuthorizationProcessor2.IOnAuthorizationProcessListener,
	   IOnDownloadCompleteListener {

	
	private static final String LOG_TAG = "LoginActivity";

	public static final String MAGAZINEID_KEY = "magazineIdKey";
	
	public static final String ISSUEID_KEY = "issueIdKey";
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_QUESTION_VISITPUBLISHERSITE = 811;
	private static final int DIALOG_ERR_PURCHASEFAILED = 812;
	private static final int DIALOG_ERR_INVALIDSKU = 813;
	
	private LinearLayout loginLayout;
	private LinearLayout loginLayout2;
	private TextView pubTitle;
	private TextView authIndicator;
	private ImageView issueCoverView;	
	private EditText loginText;
	private EditText pwdText;
	private Button authButton1;
	private TextView or;
	private LinearLayout couponLayout;
	private TextView cpIdPrompt;
	private EditText couponIdText;
	private Button authButton2;
	private Button previewButton;
	private Button subscribeButton;
	
	/**
	 * Counts automatic retries in onAuthPreferencesLoad. A retry happens only while this is below
	 * 1, so a run of failures gets at most one retry, and every success path sets it back to 0.
	 */
	private int authorizationAttempt = 0;
	
	private GalteRoApplication mApp;
	private int issueId;
	/**
	 * Preview download started by the preview button. Its handler clears it after any message, and
	 * onDestroy shuts it down if it is still set.
	 */
	private IssueDownload issueLoader;
	/**
	 * Authorization currently running. Each result callback sets it to null, and onDestroy calls
	 * shutdown on it only while it is still set.
	 */
	private AuthorizationProcessor2 mAuthProcessor;
	
	private ParallelDownloader mDL;
	
	/**
	 * Group id returned by downloadPersistently for the cover. The download callbacks set it to -1
	 * after handling, so continueAuth runs at most once and onDestroy (which checks > 0) does not
	 * remove a finished group.
	 */
	private int mCoverLoadGroup;
	
	private boolean mIsPaypalSubscriptionTreatAsInApp;

	
	/**
	 * Filled in onCreate. widthPixels > 600 picks both the wide layout and the large-screen branch
	 * of the cover resize.
	 */
	private DisplayMetrics mDM;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LLSubsystemInit.initLowLevelClasses(this);
		
		mApp = GalteRoApplication.getInstance();
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		mApp.getBackgroundExecutor().registerBackgroundTaskConsumer(this);
		
    	mDL = GalteRoApplication.getParallelDownloaderInstance();
    	// The downloader is shared and reports every group to each listener, so both download
    	// callbacks compare dsi.groupId with mCoverLoadGroup. The listener is removed in
    	// onDestroy.
    	mDL.addListener(this);

    	mIsPaypalSubscriptionTreatAsInApp = mApp.isPaypalPaymentSubscriptionTreatAsInApp();
    	
    	StatsCollector scr=GalteRoApplication.getStatsCollectorInstance();    
    	scr.resetIssueId();
    	scr.resetCurrentPageId();


    	mDM = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(mDM);
    	// For example, a display 720 px wide gets login800 and one 480 px wide gets login. The
    	// same 600 px test is repeated in continueAuth.
    	if (mDM.widthPixels > 600)
    		setContentView(R.layout.login800);
    	else
    		setContentView(R.layout.login);

    	
		// Both layouts must contain these ids, because the fields are used without null checks.
		// Only login_buyingLayout is allowed to be missing (see setAuthProcessView).
		loginLayout = (LinearLayout) findViewById(R.id.loginFormLayout);
		loginLayout2 = (LinearLayout) findViewById(R.id.loginFormLayout2);
		pubTitle = (TextView) findViewById(R.id.login_pub_title);
		authIndicator = (TextView) findViewById(R.id.authProcessText);
		issueCoverView = (ImageView) findViewById(R.id.issueCover);
		
		loginText = (EditText) findViewById(R.id.loginText);
		pwdText = (EditText) findViewById(R.id.pwdText);
		authButton1 = (Button) findViewById(R.id.authButton);
		
		or = (TextView) findViewById(R.id.OR);
		couponLayout = (LinearLayout) findViewById(R.id.couponLayout);
		cpIdPrompt = (TextView) findViewById(R.id.cpIdPrompt);
		couponIdText = (EditText) findViewById(R.id.cpIdText);
		authButton2 = (Button) findViewById(R.id.authButton2);
		
		// A coupon_code resource of 0 hides the whole coupon row. GONE also gives up the hidden
		// views' space.
		if (getResources().getInteger(R.integer.coupon_code) == 0) {
			or.setVisibility(View.GONE);
			cpIdPrompt.setVisibility(View.GONE);
			couponIdText.setVisibility(View.GONE);
			authButton2.setVisibility(View.GONE);			
			couponLayout.setVisibility(View.GONE);
		}
		

		previewButton = (Button) findViewById(R.id.previewButton);
		subscribeButton = (Button) findViewById(R.id.subscribeOnlineButton);
		
		// Hides the form and shows the progress text until an authorization callback decides what
		// to show.
		setAuthProcessView();

		previewButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v) {
				// Runs only on a click, after onCreate has read issueId, so the field is set by
				// then. The download uses the application's current cookie string.
				issueLoader = new IssueDownload( issueId, new Handler()
				{
					public void handleMessage(Message msg)
					{
						// Message 16 opens the reader through startPageActivity, 17 is ignored,
						// and any other code goes to the default Handler handling. In every case
						// the loader reference is then dropped.
						switch (msg.what)
						{
							case 16:
								startPageActivity();
								break;
							case 17:
								break;							
							default:
								super.handleMessage(msg);
								break;
						}
						issueLoader = null;
							
					}
				}, mApp.getCookieString() );
				
			}
			
		});
		
		authButton1.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v) {
				String lgn = loginText.getText().toString().trim();
				String pwd = pwdText.getText().toString().trim();
				
				// Both trimmed fields must be non-empty; otherwise the click does nothing.
				if (lgn.length() != 0 && pwd.length() != 0) {
					
					// The processor is given only the issue id and this listener, so the entered
					// credentials are saved in AuthorizationDB2 before it is built.
					AuthorizationDB2.setIssueAuthorizationString(issueId, lgn, pwd);
					
					setAuthProcessView();
					
					mAuthProcessor = new AuthorizationProcessor2(issueId, LoginActivity.this);
				}
			}
		} );

		authButton2.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v) {
				String cpId = couponIdText.getText().toString().trim();

				// The coupon is saved even when empty. Authorization starts only for a non-empty
				// one.
				AuthorizationDB2.setIssueAuthorizationString(issueId, cpId);
				
				if (cpId.length() > 0 ) {

					setAuthProcessView();
					
					mAuthProcessor = new AuthorizationProcessor2(issueId, LoginActivity.this);
				}
			}
		} );
		
		// getExtras() must not be null. A missing key yields 0.
		issueId = getIntent().getExtras().getInt( ISSUEID_KEY );

		IssueListPartialDownloader.Magazine arch = mApp.getIssueListPartialDownloader().getMagazine();
		// The issue must be in the loaded magazine list, since issueData is used without a null
		// check.
		IssueListPartialDownloader.Magazine.Issue issueData = arch.getIssueByID(issueId);
		
		pubTitle.setText(issueData.getIssueName() );
		

        // Authorization does not start here. It waits for the cover download to report to
        // onDownloadCompleteListener or onErrorDownloadListener.
        mCoverLoadGroup = mDL.downloadPersistently(issueData.getImgURL320(), issueId, null );
        
	}

	@Override
	public void onNoSDCardListener()
	{
	}
	
	/**
	 * A failed cover still lets authorization go on: a 1x1 black bitmap stands in for the cover.
	 * The group is cleared first so a second report for it is ignored.
	 */
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi)
	{
		if (mCoverLoadGroup == dsi.groupId) {
			mCoverLoadGroup = -1;
			Bitmap coverImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			coverImage.eraseColor(Color.BLACK);
			continueAuth(coverImage);
		}
	}

	public void onDownloadCompleteListener( ParallelDownloader.DownloadStreamInfo dsi )
	{		
	
		if (mCoverLoadGroup == dsi.groupId) {
			Bitmap coverImage;
			mCoverLoadGroup = -1;
			coverImage = BitmapHelper.loadFromFile(dsi.local, null);
			// A file that fails to decode gets the same 1x1 black placeholder as a failed
			// download, so continueAuth never receives null.
			if (coverImage == null)
			{
				coverImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				coverImage.eraseColor(Color.BLACK);					
			}
			
			continueAuth(coverImage);
		}
		
		
	}

	/**
	 * Shows the cover, queues its resize, then starts authorization. The resize is queued rather
	 * than run here because the view may not have its measured size yet.
	 */
	private void continueAuth(Bitmap coverImage)
	{
		
		issueCoverView.setImageBitmap(coverImage);
		// Fits the cover view to the image's aspect ratio once the view has been laid out
		class ImageResizeRunnable implements Runnable
		{
			private Bitmap mCover;
			private boolean mIsLargeScreen;
			
			public ImageResizeRunnable(Bitmap cover, boolean isLargeScreen)
			{
				mCover = cover;
				mIsLargeScreen = isLargeScreen;
			}
			
			
			/**
			 * If the view has no size yet, it returns and leaves the layout as it is. The aspect
			 * height is computed as width * imageHeight / imageWidth, multiplying before the
			 * integer division.
			 */
			public void run()
			{
				int vWidth = issueCoverView.getWidth();
				int vHeight = issueCoverView.getHeight();
				int iWidth, iHeight;
				if ((vWidth <= 0) || (vHeight <= 0)) return;
				iWidth = mCover.getWidth();
				iHeight = mCover.getHeight();
				
				if (mIsLargeScreen == false) {
					{
						// Small screens only shrink the view. For example, a 300x500 view with a
						// 320x480 image gives 300*480/320 = 450, which is below 500, so the height
						// becomes 450. A taller image leaves the view unchanged.
						if (vHeight > (vWidth * iHeight / iWidth)) {
							vHeight = vWidth * iHeight / iWidth;
							ViewGroup.LayoutParams vParams = issueCoverView.getLayoutParams();
							vParams.height = vHeight;
							issueCoverView.setLayoutParams(vParams);
						}
					}
				} else {
					// On large screens the cover height is always set from the aspect ratio. The
					// cast requires the cover's parent in login800 to be a RelativeLayout.
					LinearLayout loginFieldLayout = (LinearLayout) findViewById(R.id.loginInputFieldLayout);
					vHeight = vWidth * iHeight / iWidth;
					RelativeLayout.LayoutParams vParams = (RelativeLayout.LayoutParams)issueCoverView.getLayoutParams();
					vParams.height = vHeight;
					issueCoverView.setLayoutParams(vParams);

					// If the cover is now taller than the login column, the column is stretched to
					// match and the input fields are pushed down by the difference. For example, a
					// cover 600 high and a column 400 high give a column height of 600 and a top
					// padding of 200.
					if (loginLayout.getHeight() < vHeight) {
						
					
						int llHeight = loginLayout.getHeight(); 
						LinearLayout.LayoutParams loginLayoutParams = (LinearLayout.LayoutParams) loginLayout.getLayoutParams();
						loginLayoutParams.height = vHeight;
						loginLayout.setLayoutParams(loginLayoutParams);
						loginFieldLayout.setPadding(loginLayout.getPaddingLeft(), vHeight - llHeight, loginLayout.getPaddingRight(), 0);
						
					}
					
				}
			}
		}
		// post queues the runnable on the view's message queue, so it normally runs after the
		// pending layout pass.
		issueCoverView.post(new ImageResizeRunnable( coverImage, mDM.widthPixels > 600 ) );
		
		// A stored magazine-level authorization string selects the magazine-wide processor;
		// otherwise authorization is for this issue only.
		if (AuthorizationDB2.getMagazineAuthorizationString() != null) {
			mAuthProcessor = new AuthorizationProcessor2(this);
		} else {
			mAuthProcessor = new AuthorizationProcessor2(issueId, this);
		}
	}
	/**
	 * Releases, in turn, the running authorization, the unfinished cover group, the download
	 * listener, the preview loader and the background-task registration. The billing helper is
	 * disposed after super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		if (mAuthProcessor != null) {
			mAuthProcessor.shutdown();
			mAuthProcessor = null;
		}
		if (mCoverLoadGroup > 0) {
			mDL.removeGroup(mCoverLoadGroup);
			mCoverLoadGroup = -1;
		}
		mDL.removeListener(this);
		
		if (issueLoader != null) {
			issueLoader.shutdown();
			issueLoader = null;
		}
		
		mApp.getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);
		
		super.onDestroy();
		
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}		
	}

	/**
	 * Free issues go straight to the download screen after the cookie is reset.
	 */
	public void onIssueFreeAccess()
	{
		authorizationAttempt = 0;
		mAuthProcessor = null;
		mApp.resetCookieString();
		
		startDownloadDlgActivity();
	}

	public void onAuthorizationSuccess(AuthorizationProcessor2.AuthorizationIDType authDataType, String uid) {
		authorizationAttempt = 0;
		mAuthProcessor = null;
				
		startDownloadDlgActivity();
	}	
	
	/**
	 * Chooses among three outcomes. A non-empty app cookie counts as success. Otherwise, filled
	 * credentials get one retry. Otherwise the form is shown. For example, a first failure with
	 * attempt 0 retries and sets attempt to 1, and a second failure falls through to the form. The
	 * issueId parameter hides the field and is the one used here.
	 */
	public void onAuthPreferencesLoad(int issueId)
	{
		String lgn = loginText.getText().toString().trim();
		String pwd = pwdText.getText().toString().trim();
		
		if (mApp.getCookieString() != null && !mApp.getCookieString().equals(""))
		{
			authorizationAttempt = 0;
			mApp.resetCookieString();
						
			startDownloadDlgActivity();			
		}
		else if (lgn != null && pwd != null && !lgn.equals("") && !pwd.equals("") && authorizationAttempt < 1)
		{
			// retry once with the entered credentials
			authorizationAttempt ++;
			mAuthProcessor = new AuthorizationProcessor2(issueId, this);
		}
		else
		{
			// The publisher-site question is asked only when credentials were entered, the
			// link_to_publisher_website resource is 1, and the issue has a non-empty publication
			// URL. The form is shown whether or not the question is asked.
			if (lgn != null && !lgn.equals("") && pwd != null && !pwd.equals("")&& getResources().getInteger(R.integer.link_to_publisher_website) == 1) {
				IssueListPartialDownloader.Magazine.Issue issue = mApp.getIssueListPartialDownloader().getMagazine().getIssueByID(issueId);
				String url = issue.getPublicationURL();
				if (url != null && !url.equals("")) {				
					showDialog(DIALOG_QUESTION_VISITPUBLISHERSITE);	
				}
			}
			
			setAuthFormView();
	    	
		}
	}	
	
	
	/**
	 * Builds the three dialogs this activity uses. Any other id returns what super gives. The
	 * framework calls this once per id and reuses the dialog on later showDialog calls.
	 */
	protected Dialog onCreateDialog(int id) {
		 Dialog ret = super.onCreateDialog(id);
		 AlertDialog.Builder builder;
			 switch (id)
			 {
			 	case DIALOG_QUESTION_VISITPUBLISHERSITE:
			 		builder = new AlertDialog.Builder(this);
			 		
			 		
			 		builder.setMessage("Do you want to visit the publisher's website?")
			 			.setCancelable(false)
			 			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			 					public void onClick(DialogInterface dialog, int id) {

			 						
			 						// The issue is looked up again when the button is pressed, so
			 						// the URL is current at that moment.
			 						IssueListPartialDownloader.Magazine.Issue issue = mApp.getIssueListPartialDownloader().getMagazine().getIssueByID(issueId);
			 						String url = issue.getPublicationURL();
			 						
			 						try {
			 							Intent browserAction = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			 							browserAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			 																
			 							startActivityForResult(browserAction, 2974);
			 						}
			 						catch (Exception e) {
			 							Log.e(this.getClass().getName(), "Can't load page: \"" + url + "\"");
			 						}			 						
			 					}
			 				})
			 			.setNegativeButton("No", new DialogInterface.OnClickListener() {
			 					public void onClick(DialogInterface dialog, int id) {
			 						dialog.cancel();
			 					}
			 				});
			 		ret = builder.create();
			 		break;
			 	// Both error dialogs can be cancelled, and on cancel they dismiss themselves.
			 	case DIALOG_ERR_INVALIDSKU:
			 		builder = new AlertDialog.Builder(this);
			 		builder.setMessage(R.string.amazon_invalid_sku);
			 		builder.setCancelable(true);
			 		builder.setOnCancelListener( new DialogInterface.OnCancelListener()
			 		{
			 			public void onCancel(DialogInterface dialog)
							{
								if (dialog != null) dialog.dismiss();
							}
			 			
			 		});
			 		ret = builder.create();
			 		break;
			 	case DIALOG_ERR_PURCHASEFAILED:
			 		builder = new AlertDialog.Builder(this);
			 		builder.setMessage(R.string.amazon_purchase_cancelled);
			 		builder.setCancelable(true);
			 		builder.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
							public void onCancel(DialogInterface dialog)
							{
								if (dialog != null) dialog.dismiss();
							}
					});
			 		ret = builder.create();
			 		break;
			 }
			 
			return ret;
		 }

	/**
	 * INVISIBLE keeps the hidden views' space, so the screen does not reflow when the form comes
	 * back. The buying layout is null-checked because a layout may not contain it.
	 */
	private void setAuthProcessView() {
		LinearLayout buyingLayout = (LinearLayout) findViewById(R.id.login_buyingLayout);
		if (buyingLayout != null) {
			buyingLayout.setVisibility(LinearLayout.INVISIBLE);
		}
		loginLayout.setVisibility(LinearLayout.INVISIBLE);
		loginLayout2.setVisibility(LinearLayout.INVISIBLE);
		authIndicator.setVisibility(TextView.VISIBLE);
	}
	
	/**
	 * Shows the form and sets up the preview and subscribe buttons from the issue's preview
	 * settings. With no settings, both buttons are hidden. The preview button is visible only when
	 * the preview page count is above 0.
	 */
	private void setAuthFormView() {
		
		loginLayout2.setVisibility(LinearLayout.VISIBLE);
		loginLayout.setVisibility(LinearLayout.VISIBLE);
		authIndicator.setVisibility(TextView.INVISIBLE);
		
		AuthorizationDB2.AuthorizationSettingsForPreview pvwSet = AuthorizationDB2.getAuthSettingsForPreview(issueId);
		
		if ( pvwSet != null ) {
						
			int pvNum = pvwSet.getPreviewNumPages();
			if ( pvNum > 0 && previewButton.getVisibility() != TextView.VISIBLE )
			{
				previewButton.setVisibility(TextView.VISIBLE);
			} else if (pvNum == 0 && previewButton.getVisibility() == TextView.VISIBLE){
				previewButton.setVisibility(TextView.INVISIBLE);
			}
			
			boolean showSubscribeButton = true;
			
			// Must not be null, because it is compared with equalsIgnoreCase without a check.
			String allowedPayments = pvwSet.getAllowedPayments();
			
			// Subscribe visibility comes from a chain of rules: "itunes" hides it, and so does the
			// active store's own value or, when PayPal is treated as in-app, "paypal" or "all".
			// "none" always hides it. For example, "paypal" with Google Play enabled and
			// treat-as-in-app on is hidden, while "all" with no in-app store enabled is shown.
			if (allowedPayments.equalsIgnoreCase("itunes")) {
				showSubscribeButton = false;
			} else {
				showSubscribeButton = true;
			}
			
			if (mApp.isAmazonIAPEnabled())
			{
				if (allowedPayments.equalsIgnoreCase("amazon") || ( mIsPaypalSubscriptionTreatAsInApp && (pvwSet.getAllowedPayments().equalsIgnoreCase("paypal") || pvwSet.getAllowedPayments().equalsIgnoreCase("all")))) {
					showSubscribeButton = false;
				}
			} else if (mApp.isGooglePlayIAPEnabled()) {
				if (allowedPayments.equalsIgnoreCase("play") || ( mIsPaypalSubscriptionTreatAsInApp && (pvwSet.getAllowedPayments().equalsIgnoreCase("paypal") || pvwSet.getAllowedPayments().equalsIgnoreCase("all")))) {
					showSubscribeButton = false;
				}
			}
					
			
			if (showSubscribeButton && !allowedPayments.equalsIgnoreCase("none")) {
				showSubscribeButton = true;
			} else {
				showSubscribeButton = false;
			}
				

			
			subscribeButton.setVisibility(  ( showSubscribeButton ? TextView.VISIBLE : TextView.INVISIBLE ) );
			// Clickability follows visibility, so an invisible button cannot be pressed. The
			// listener is re-attached on every call.
			subscribeButton.setClickable( showSubscribeButton );
			subscribeButton.setLongClickable( showSubscribeButton );			
			subscribeButton.setOnClickListener( mOldSubscribeClickListener );
			
			// With an in-app store enabled, the form is hidden again at once and the progress text
			// stays up. The store's questionnaire callback shows the form again.
			if (mApp.isAmazonIAPEnabled()) {
				setAuthProcessView();
			    callAmazonSubscriptionProcessor();
			} else if (mApp.isGooglePlayIAPEnabled()) {
				setAuthProcessView();
			    callGoogleSubscriptionProcessor();
			}
	
			
		} else {
			previewButton.setVisibility(TextView.INVISIBLE);
			subscribeButton.setVisibility(TextView.INVISIBLE);
		}
		
		
		
	}

	/**
	 * Same as setAuthFormView except that the subscribe button is always hidden and no store
	 * processor is started. Used when the subscription processor asks for ordinary login.
	 */
	private void setOrdinaryLoginAuthFormView() {
		
		loginLayout2.setVisibility(LinearLayout.VISIBLE);
		loginLayout.setVisibility(LinearLayout.VISIBLE);
		authIndicator.setVisibility(TextView.INVISIBLE);
		
		AuthorizationDB2.AuthorizationSettingsForPreview pvwSet = AuthorizationDB2.getAuthSettingsForPreview(issueId);
		
		if ( pvwSet != null ) {
						
			int pvNum = pvwSet.getPreviewNumPages();
			if ( pvNum > 0 && previewButton.getVisibility() != TextView.VISIBLE )
			{
				previewButton.setVisibility(TextView.VISIBLE);
			} else if (pvNum == 0 && previewButton.getVisibility() == TextView.VISIBLE){
				previewButton.setVisibility(TextView.INVISIBLE);
			}
			
			
			subscribeButton.setVisibility(  TextView.INVISIBLE );
			
			
		} else {
			previewButton.setVisibility(TextView.INVISIBLE);
			subscribeButton.setVisibility(TextView.INVISIBLE);
		}
		
		
		
	}
	/**
	 * Toggles only the three action buttons. The text fields and the subscribe button keep their
	 * state.
	 */
	public void setInputFieldsEnabled( boolean isEnabled)
	{
		authButton1.setEnabled(isEnabled);
		authButton2.setEnabled(isEnabled);
		previewButton.setEnabled(isEnabled);
	}


	
	private View.OnClickListener mOldSubscribeClickListener = new View.OnClickListener()
	{			
		public void onClick(View v) {
			showWebSubscription();
		}		
	};
		
	  /**
	   * Opens the registration URL from the preview settings. If it is null or blank, the URL is
	   * built from the hard-coded publication URL, for example issue 42 gives
	   * "<base>login.php?btx_hl=1&i=42". The activity finishes only if the browser intent starts.
	   * Nothing happens when there are no preview settings.
	   */
	  private void showWebSubscription() {		
				AuthorizationDB2.AuthorizationSettingsForPreview pvwSet = AuthorizationDB2.getAuthSettingsForPreview(issueId);
				if (pvwSet != null) {
					String url = pvwSet.getRegistrationUrl();
					if (url == null || url.trim().equals("")) {
						url = Config.getHardCodedPublicationUrl(this)+"login.php?btx_hl=1&i="+issueId;
					}
					try {
						Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						website.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(website);
						finish();
					}
					catch (Exception e) {
						Log.e(this.getClass().getName(), "Can't load page: \"" + url + "\"");
					}
					// The subscription is reported even when the browser fails to start. The issue
					// id is set just for this report and then reset.
					StatsCollector stc=StatsCollector.getInstance();
					stc.setIssueId(issueId);        
					stc.reportSubscription();
					stc.resetIssueId();

				}
			}
	
	/**
	 * The questionnaire, purchase results and completion all come back through this callback.
	 * Completion re-runs authorization for the issue.
	 */
	public void callAmazonSubscriptionProcessor() {
		new SubscriptionQuestionnaireAndBuyProcessor(issueId, this, new SubscriptionQuestionnaireAndBuyProcessor.ISubscriptionCallback() {
			private LinearLayout mBuyingLayout;
			public void onReceiveError( SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_ )
			{
			}
			public void onWebSubscriptionRequired( SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_)
			{
				showWebSubscription();
			}
	
			public void onFreeAccess( SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_)
			{
				// A free-access answer is treated as an illegal state on this path.
				throw new IllegalStateException("Subscribe attempt for free issue");
			}

			public void onQuestionnaireReceived(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_,
					View qstnView) {

				
				// Unlike setAuthProcessView, this needs login_buyingLayout to exist. Any earlier
				// questionnaire is removed before the new one is added.
				mBuyingLayout=(LinearLayout)findViewById(R.id.login_buyingLayout);
				mBuyingLayout.removeAllViews();
				mBuyingLayout.setVisibility(LinearLayout.VISIBLE);
				mBuyingLayout.addView(qstnView);
				loginLayout2.setVisibility(LinearLayout.VISIBLE);
				loginLayout.setVisibility(LinearLayout.VISIBLE);
				authIndicator.setVisibility(TextView.INVISIBLE);

			}

			public void onBeforeBuyRequest( SubscriptionQuestionnaireAndBuyProcessor caller, int  issueId_) {
			}

			@Override
			public void onPurchaseRequestAlreadyPlaced(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_, boolean isMagazineLevelRequest,
					int subscriptionId) {
			}
			@Override
			public void onPurchaseUnsuccesful(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_,
					SubscriptionQuestionnaireAndBuyProcessor.UnsuccessfulPurchaseReason code) {
				// Only FAILED and INVALID_SKUID show a dialog; other reasons are ignored.
				switch (code) {
					case FAILED: {
						showDialog(DIALOG_ERR_PURCHASEFAILED);
							break;
					}
					case INVALID_SKUID: {
							showDialog(DIALOG_ERR_INVALIDSKU);
							break;
					}
				}
			}

			@Override
			public void onSubscriptionComplete(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_) {
				setAuthProcessView();
				mAuthProcessor = new AuthorizationProcessor2(issueId_, LoginActivity.this);
			}
			
			// Looks for subscriptions that have no request record but do have a stored
			// purchase-update response. If exactly one is found, a restore processor is started
			// with the stored user id and token, and false is returned. For example, one match
			// among three subscriptions triggers a restore, while two matches restore nothing and
			// return true.
			public boolean onSubscriptionParametersReceived(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_, List<SubscriptionsDownloader.Subscription> iapSet) {
				
				boolean ret = true;
				
				if (iapSet != null) {
					AuxDB.AmazonIAPDBHelper ah = mApp.getDatabaseHelper().getIAPHelper();
					Iterator<SubscriptionsDownloader.Subscription> iter = iapSet.iterator();
					HashMap<Integer, AuxDB.AmazonIAPDBHelper.PurchaseUpdateResponsesData> subscriptionsToRestore = new HashMap<Integer, AuxDB.AmazonIAPDBHelper.PurchaseUpdateResponsesData>();
					
					// collect stored purchase responses that have no request record yet
					while (iter.hasNext()) {
						SubscriptionsDownloader.Subscription sub = iter.next();
						int subId = sub.getId();
						if (ah.isRequestIdExists(subId) == null) {
							AuxDB.AmazonIAPDBHelper.PurchaseUpdateResponsesData purData = ah.isSubscriptionInPurchaseUpdateResponses(subId);
							if (purData != null) {
								// Keyed by subscription id, so repeated ids collapse into one
								// entry.
								subscriptionsToRestore.put(new Integer(subId), purData);
							}
						}
					}
					
					if (subscriptionsToRestore.size() == 1) {
						Iterator<Integer> resIter = subscriptionsToRestore.keySet().iterator();
						// The map holds exactly one entry here, so the loop body runs once.
						while (resIter.hasNext()) {
							int subId = resIter.next().intValue();
							AuxDB.AmazonIAPDBHelper.PurchaseUpdateResponsesData purData = subscriptionsToRestore.get(subId);							
							new SubscriptionQuestionnaireAndBuyProcessor(issueId_, subId, purData.mAmazonUserId, purData.mPurchaseToken, mRestoreSubscriptionListener);
							ret = false;
							break;
						}
					}
				}
				
				return ret;
			}

			public void onOrdinaryLoginRequired(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_) {
				setOrdinaryLoginAuthFormView();
				
			}
		});

	}

	
	/**
	 * Finishing right after the start means the back button does not return to this login screen.
	 */
	private void startDownloadDlgActivity()
	{
		

		Intent intent = new Intent(this, DownloadDlgActivity.class);
		intent.putExtra("issueId", issueId);
		
    	startActivityForResult( intent, 1 );
    	
    	finish();
	}

	private void startPageActivity()
	{
		// The magazine_id string resource must parse as an int, or parseInt throws
		// NumberFormatException.
		int magazineId = Integer.parseInt(getResources().getString(R.string.magazine_id));
		LocalPreferences pfs = LocalPreferences.getInstance();
		
		Intent intent = new Intent(this, PageActivity.class);
		intent.putExtra("issueId", issueId);
		// The reader opens at the page last stored for this magazine and issue.
		intent.putExtra("pageNum", CurrentPageHelper.getInstance(this).getCurrentPage(magazineId, issueId));
				
		mApp.closeInterstitialTable();
		
		pfs.setGalleryOpenFromIssueList(true);
		
		
    	startActivity(intent);
    	
    	finish();        	
	}
		
	
	/**
	 * With Amazon purchases enabled, the subscribe button is hidden before setAuthFormView applies
	 * its own rules. The processor reference is dropped in both paths.
	 */
	@Override
	public void onInvalidLoginData(List<String> missingFieldList)
	{			
		if (mApp.isAmazonIAPEnabled()) {
			subscribeButton.setVisibility(TextView.INVISIBLE);

		}
		
		mAuthProcessor = null;
		
		setAuthFormView();
	}

	/**
	 * A network error just brings the form back; no retry is made here.
	 */
	public void onAuthorizationNetworkError()
	{
		mAuthProcessor = null;
		
		setAuthFormView();
	}
	
	public void onMagazineAuthorizationSuccess()
	{
		mAuthProcessor = null;
		authorizationAttempt = 0;
		
				
		startDownloadDlgActivity();
	}


	

		/**
		 * Callback for the restore processor started in onSubscriptionParametersReceived. Only
		 * completion acts: it shows progress and re-runs authorization with the issue id that the
		 * processor reports.
		 */
		private SubscriptionQuestionnaireAndBuyProcessor.ISubscriptionCallback  mRestoreSubscriptionListener = new SubscriptionQuestionnaireAndBuyProcessor.ISubscriptionCallback() {
			@Override
			public boolean onSubscriptionParametersReceived(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId,
					List<SubscriptionsDownloader.Subscription> iapSet) {
				return true;
			}
		
			@Override
			public void onQuestionnaireReceived(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId,
					View qstnView) {}
		
			@Override
			public void onBeforeBuyRequest(SubscriptionQuestionnaireAndBuyProcessor caller,
					int issueId) { }
		
			@Override
			public void onPurchaseRequestAlreadyPlaced(SubscriptionQuestionnaireAndBuyProcessor caller, 
					int issueId, boolean isMagazineLevelRequest, int subscriptionId) { }
		
			@Override
			public void onPurchaseUnsuccesful(SubscriptionQuestionnaireAndBuyProcessor caller,
					int issueId, SubscriptionQuestionnaireAndBuyProcessor.UnsuccessfulPurchaseReason code) { }
		
			@Override
			public void onSubscriptionComplete(SubscriptionQuestionnaireAndBuyProcessor caller,
					int issueId) {
				setAuthProcessView();
				mAuthProcessor = new AuthorizationProcessor2(issueId, LoginActivity.this);
			}
		
			@Override
			public void onReceiveError(SubscriptionQuestionnaireAndBuyProcessor caller,
					int issueId) {
				
			}
		
			@Override
			public void onWebSubscriptionRequired(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
				
			}
		
			@Override
			public void onFreeAccess(SubscriptionQuestionnaireAndBuyProcessor caller,
					int issueId) {
			}
		
			@Override
			public void onOrdinaryLoginRequired(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
				
			}
		};
		
		
		
		

	
	/**
	 * Created in callGoogleSubscriptionProcessor and disposed in onDestroy. It stays null unless
	 * the Google Play path ran, which onActivityResult checks.
	 */
	IabHelper mHelper;
	/**
	 * The SKU used to launch the purchase, to filter the finished purchase and to look up the
	 * purchase to consume.
	 */
	static final String ITEM_SKU_TEST = "android_10636";
		
	/**
	 * Starts two independent things. Billing setup, followed by an inventory query. A subscription
	 * processor, whose callback keeps the subscription list when the parameters arrive and lists
	 * it under the questionnaire. The price rows depend on the parameters arriving before the
	 * questionnaire, since mSubscriptions is read there.
	 */
	private void callGoogleSubscriptionProcessor() {
		
		final SubscriptionQuestionnaireAndBuyProcessor.ISubscriptionCallback googleIAPSubscriptionCallback = new SubscriptionQuestionnaireAndBuyProcessor.ISubscriptionCallback() {
			private LinearLayout mBuyingLayout;
			private List<SubscriptionsDownloader.Subscription> mSubscriptions;
			public void onReceiveError( SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_ )
			{
			}
			public void onWebSubscriptionRequired( SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_)
			{
			}
	
			public void onFreeAccess( SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_)
			{
			}

			public void onQuestionnaireReceived(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_,
					View qstnView) {
				
				

				mBuyingLayout=(LinearLayout)findViewById(R.id.login_buyingLayout);
				mBuyingLayout.removeAllViews();
				mBuyingLayout.setVisibility(LinearLayout.VISIBLE);
				mBuyingLayout.addView(qstnView);
				// The offers are listed below the questionnaire, one price_item row each.
				PriceGoogleAdapter prices = new PriceGoogleAdapter(LoginActivity.this, mSubscriptions);
				for (int i = 0; i < prices.getCount(); i++)
					mBuyingLayout.addView(prices.getView(i, null, mBuyingLayout));
				
				loginLayout2.setVisibility(LinearLayout.VISIBLE);
				loginLayout.setVisibility(LinearLayout.VISIBLE);
				authIndicator.setVisibility(TextView.INVISIBLE);
			}

			public void onBeforeBuyRequest( SubscriptionQuestionnaireAndBuyProcessor caller, int  issueId_) { }

			@Override
			public void onPurchaseRequestAlreadyPlaced(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_, boolean isMagazineLevelRequest,
					int subscriptionId) {
			}
			@Override
			public void onPurchaseUnsuccesful(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_,
					SubscriptionQuestionnaireAndBuyProcessor.UnsuccessfulPurchaseReason code) {
			}

			@Override
			public void onSubscriptionComplete(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_) {
	
			}
			
			public boolean onSubscriptionParametersReceived(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_, List<SubscriptionsDownloader.Subscription> iapSet) {
				mSubscriptions = iapSet;
				return true;
			}
	
			public void onOrdinaryLoginRequired(
					SubscriptionQuestionnaireAndBuyProcessor caller, int issueId_) {
			}
		};
		
		
		// The billing public key is read from a string resource.
		String base64EncodedPublicKey = getResources().getString(R.string.base64ncodedPublicKey);
		mHelper = new IabHelper(this, base64EncodedPublicKey);
	
		mHelper.enableDebugLogging(true);
	
		// Setup finishes asynchronously. If it fails, the inventory query is skipped.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					return;
				}
					mHelper.queryInventoryAsync(mGotInventoryListener);

			}
			});

		
		new SubscriptionQuestionnaireAndBuyProcessor(issueId, this, googleIAPSubscriptionCallback);
		
			
	}

	/**
	 * Last step of a purchase: after consumeItem queries the inventory, the purchase for
	 * ITEM_SKU_TEST is consumed. The chain is buy button, launchPurchaseFlow,
	 * mPurchaseFinishedListener, consumeItem, this listener, then consumeAsync.
	 */
	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
    	= new IabHelper.QueryInventoryFinishedListener() {
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (result.isFailure()) {
                return;
        }

        mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU_TEST), mConsumeFinishedListener);
    }
	};
    
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
                result.isSuccess();
        }
    };
	
    /**
     * Builds one price_item row per subscription. It is used by calling getView directly for each
     * position, not attached to a list view.
     */
    class PriceGoogleAdapter extends BaseAdapter
    {
    	  Context ctx;
    	  LayoutInflater lInflater;
    	  List<SubscriptionsDownloader.Subscription> objects;

    	  PriceGoogleAdapter(Context context, List<SubscriptionsDownloader.Subscription> subs) {
    	    ctx = context;
    	    objects = subs;
    	    lInflater = (LayoutInflater) ctx
    	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	  }

    	  @Override
    	  public int getCount() {
    	    return objects.size();
    	  }

    	  @Override
			  public Object getItem(int position) {
			    return objects.get(position);
			  }

		  @Override
			  public long getItemId(int position) {
    	    return position;
    	  }

		  @Override
			  public View getView(int position, View convertView, ViewGroup parent) {
    	    View view = convertView;
    	    // A passed-in row is reused; with null, as callGoogleSubscriptionProcessor passes, a
    	    // new row is inflated each time.
    	    if (view == null) {
    	      view = lInflater.inflate(R.layout.price_item, parent, false);
    	    }

    	    final SubscriptionsDownloader.Subscription s = getSubscription(position);

    	    ((TextView) view.findViewById(R.id.item_issue_name))
    	    	.setText(String.valueOf(s.getId())+", days: "+s.getSubscriptionDays()+", DelayDays: "+s.getSubscriptionDelayDays());
    	    
			((TextView) view.findViewById(R.id.item_data)).setText(s.getDescription());
			Button buyButton = (Button)view.findViewById(R.id.prcie_button);
			buyButton.setText(String.valueOf(s.getPrice()));
			buyButton.setOnClickListener(new View.OnClickListener() {
				String sub_id;		  
		        {
				  sub_id=String.valueOf(s.getId());
				}
				public void onClick(View v) {
			        // Request code 10001 comes back through onActivityResult, which hands it to
			        // mHelper.
			        mHelper.launchPurchaseFlow(LoginActivity.this, ITEM_SKU_TEST, 10001, mPurchaseFinishedListener, "");
				}
			});			

    	    return view;
    	  }

    	  SubscriptionsDownloader.Subscription getSubscription(int position) {
    	    return ((SubscriptionsDownloader.Subscription) getItem(position));
    	  }


    	  /**
    	   * A failed purchase or one for a different SKU ends the flow. Otherwise the purchase is
    	   * consumed through consumeItem.
    	   */
    	  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new
    			    IabHelper.OnIabPurchaseFinishedListener() {
    			    public void onIabPurchaseFinished(IabResult result, 
    			                                      Purchase purchase)
    			    {
    			        if (result.isFailure()) {
    			            return;
    			        }
    			        if (!purchase.getSku().equals(ITEM_SKU_TEST)) {
    			            return;
    			        }

    			        consumeItem();
    			    }

    			};
    	

    }

    /**
     * Consumption begins with an inventory query, so the Purchase object passed to consumeAsync
     * comes from the current inventory.
     */
    public void consumeItem() {
    	
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }
    
    
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    public void onQueryInventoryFinished(IabResult result,
    Inventory inventory) {

    if (result.isFailure()) {
          return;
    }
   }
    };


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		

	      // Purchase-flow results are offered to the billing helper first. Only results it does
	      // not handle, or all results when there is no helper, reach the default handling.
	      if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {        
	          super.onActivityResult(requestCode, resultCode, data);
	      }
	      

	}
	
	

}
