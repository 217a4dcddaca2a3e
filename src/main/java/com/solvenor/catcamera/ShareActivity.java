/*
 * Shows a finished image from the path in its intent extra and shares it through
 * EditorUtils.shareImage, either to one of seven social apps by package name or with no target
 * package. Each app button goes through a click handler to a share method. That method passes the
 * app's package and a callback that toasts a cannot-share message naming the button's label. The
 * area under the image holds a rating card until the app is marked rated, and the native ad
 * afterward; onRated stores the flag and swaps them. Back and the remove-background menu item both
 * show an interstitial ad and act only in its completion callback.
 */
package com.solvenor.catcamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentTransaction;

import com.lanbenix.adsmodule.AdsManager;
import com.lanbenix.adsmodule.MyNativeView;
import com.lanbenix.ratemodule.RateFragment;
import com.lanbenix.ratemodule.RateManager;
import com.bumptech.glide.Glide;
import com.solvenor.catcamera.commom.BaseActivity;
import com.solvenor.catcamera.utils.AppDataStore;
import com.solvenor.catcamera.utils.EditorUtils;

/**
 * onRated is the RateManager.OnRateListener hook that marks the app rated and switches to the ad.
 */
public class ShareActivity extends BaseActivity implements RateManager.OnRateListener {
    /**
     * Extra key whose string value Glide loads into the preview and which is also shown as text.
     */
    public static final String EXTRA_IMAGE_PATH = "image_path";

    // region SOCIAL PACKAGES
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String TWITTER_PACKAGE = "com.twitter.android";
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    private static final String MESSENGER_PACKAGE = "com.facebook.orca";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String VIBER_PACKAGE = "com.viber.voip";
    private static final String WHATSAPP_PACKAGE = "com.whatsapp";

    // endregion

    private Toolbar toolbar;
    /**
     * Buttons for the seven target apps; their visible text also fills the cannot-share toast.
     */
    private TextView
            facebookButton,
            twitterButton,
            instagramButton,
            messengerButton,
            wechatButton,
            viberButton,
            whatsappButton
            ;
    private TextView pathText;
    private ImageView imageView;
    private String imagePath;
    private MyNativeView adView;
    private FrameLayout adContainer;

    private void showRateFragment() {
        // The rate card replaces whatever is in ad_container, and the native ad view is hidden;
        // showAdView swaps them back.
        FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
        // The store package that the rate card opens.
        transaction.replace(R.id.ad_container,
                RateFragment.Companion.newInstance(BuildConfig.STORE_PACKAGE_NAME));
        transaction.commit();
        adView.setVisibility(View.GONE);
        adContainer.setVisibility(View.VISIBLE);
    }
    private  void bindViews() {
        imageView = findViewById(R.id.preview_imageview);
        toolbar = findViewById(R.id.toolbar);
        facebookButton = findViewById(R.id.facebook_button);
        twitterButton = findViewById(R.id.twitter_button);
        instagramButton = findViewById(R.id.instagram_button);
        messengerButton = findViewById(R.id.messenger_button);
        wechatButton = findViewById(R.id.wechat_button);
        viberButton = findViewById(R.id.viber_button);
        whatsappButton = findViewById(R.id.whatsapp_button);
        pathText = findViewById(R.id.path_text);
        adView = findViewById(R.id.admob_native_view);
        adContainer = findViewById(R.id.ad_container);
    }


    private WindowInsetsCompat applyInsets(View root, View v, WindowInsetsCompat windowInsets) {
        final Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Side and bottom insets pad the root, while the top inset pads only the toolbar, so the
        // toolbar sits under the status bar with its content below it.
        root.setPadding(insets.left, 0, insets.right, insets.bottom);
        toolbar.setPadding(0, insets.top, 0, 0);
        return windowInsets;
    }

    private void showFacebookToast() {
        // The button's label is the format argument, so the message names whichever app was
        // tapped.
        Toast.makeText(ShareActivity.this, String.format(getString(R.string.message_can_not_use_share),
                facebookButton.getText().toString()), Toast.LENGTH_SHORT).show();
    }
     private void showInstagramToast() {
         Toast.makeText(ShareActivity.this, String.format(getString(R.string.message_can_not_use_share),
                 instagramButton.getText().toString()), Toast.LENGTH_SHORT).show();
    }
     private void showMessengerToast() {
         Toast.makeText(ShareActivity.this, String.format(getString(R.string.message_can_not_use_share),
                 messengerButton.getText().toString()), Toast.LENGTH_SHORT).show();
    }
     private void showTwitterToast() {
         Toast.makeText(ShareActivity.this, String.format(getString(R.string.message_can_not_use_share),
                 twitterButton.getText().toString()), Toast.LENGTH_SHORT).show();
    }

    private void showViberToast() {
        Toast.makeText(ShareActivity.this, String.format(getString(R.string.message_can_not_use_share),
                viberButton.getText().toString()), Toast.LENGTH_SHORT).show();
    }

    private void showWeChatToast() {
        Toast.makeText(ShareActivity.this, String.format(getString(R.string.message_can_not_use_share),
                wechatButton.getText().toString()), Toast.LENGTH_SHORT).show();
    }

    private void showWhatsAppToast() {
        Toast.makeText(ShareActivity.this, String.format(getString(R.string.message_can_not_use_share),
                whatsappButton.getText().toString()), Toast.LENGTH_SHORT).show();
    }

     public interface Callback {
        public void onDone();
    }


    /**
     * Each click handler ignores its view and calls the matching share method.
     */
    private void onFacebookClick(View v) {
        shareToFacebook();
    }

    private void onTwitterClick(View v) {
        shareToTwitter();
    }

    private void onInstagramClick(View v) {
        shareToInstagram();
    }

    private void onMessengerClick(View v) {
        shareToMessenger();
    }

    private void onWeChatClick(View v) {
        shareToWeChat();
    }

    private void onViberClick(View v) {
        shareToViber();
    }

    private void onWhatsAppClick(View v) {
        shareToWhatsApp();
    }

    private void onOtherShareClick(View v) {
        shareToOther();
    }

    private void handleInset() {
        View root = findViewById(R.id.root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> applyInsets(root, v, windowInsets));
    }

    private void shareToFacebook() {
        // The lambda goes to shareImage as its last argument; when it is called is decided inside
        // EditorUtils.
        EditorUtils.shareImage(ShareActivity.this, imagePath, FACEBOOK_PACKAGE, () -> showFacebookToast());
    }

     void shareToInstagram() {
        EditorUtils.shareImage(ShareActivity.this, imagePath, INSTAGRAM_PACKAGE, () -> showInstagramToast());
    }

     void shareToMessenger() {
        EditorUtils.shareImage(ShareActivity.this, imagePath, MESSENGER_PACKAGE, () -> showMessengerToast());
    }

     void shareToTwitter() {
        EditorUtils.shareImage(ShareActivity.this, imagePath, TWITTER_PACKAGE, () -> showTwitterToast());
    }

     void shareToViber() {
        EditorUtils.shareImage(ShareActivity.this, imagePath, VIBER_PACKAGE, () -> showViberToast());
    }

    void shareToWeChat() {
        EditorUtils.shareImage(ShareActivity.this,  imagePath, WECHAT_PACKAGE, () -> showWeChatToast());
    }

    void shareToWhatsApp() {
        EditorUtils.shareImage(ShareActivity.this, imagePath, WHATSAPP_PACKAGE, () -> showWhatsAppToast());
    }


     void shareToOther() {
         // No package and no callback, so no toast is set up for this path.
         EditorUtils.shareImage(ShareActivity.this, imagePath, null, null);
    }


    private void setListeners() {
        facebookButton.setOnClickListener(this::onFacebookClick);
        twitterButton.setOnClickListener(this::onTwitterClick);
        instagramButton.setOnClickListener(this::onInstagramClick);
        messengerButton.setOnClickListener(this::onMessengerClick);
        wechatButton.setOnClickListener(this::onWeChatClick);
        viberButton.setOnClickListener(this::onViberClick);
        whatsappButton.setOnClickListener(this::onWhatsAppClick);
        // This button has no field and is looked up only here.
        findViewById(R.id.other_button).setOnClickListener(this::onOtherShareClick);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_share_activity);
        }
    }

    @Override
    public void onRated() {
        // Storing the flag makes later visits skip the rate card and show the ad directly.
        AppDataStore.setRated(true);
        showAdView();
    }

    /**
     * Shows the native ad and hides the container that holds the rate card.
     */
    private void showAdView() {
        adView.setVisibility(View.VISIBLE);
        adContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        bindViews();
        setListeners();
        setupToolbar();
        handleInset();

        // A missing extra leaves imagePath null for the preview, the path text and every share
        // call.
        imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        Glide.with(this)
                .load(imagePath)
                .into(imageView);

        pathText.setText(imagePath);

        // The stored rated flag picks the bottom area: the rate card if not yet rated, the native
        // ad otherwise.
        if(!AppDataStore.isRated()) {
            showRateFragment();
        }  else {
            showAdView();
            adContainer.setVisibility(View.GONE);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // finish runs inside the ad callback, so the screen stays until the interstitial
                // flow ends.
                AdsManager.getInstance().showInterstitialAd(ShareActivity.this, () -> finish());

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the remove_bg item handled below.
        getMenuInflater().inflate(R.menu.menu_image_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Routed through the dispatcher so that the back callback and its interstitial handle
            // the up arrow too.
            getOnBackPressedDispatcher().onBackPressed();
        } else if (id == R.id.remove_bg) {
            // Called before the ad is shown; the switch of activity waits for the ad callback.
            EditorUtils.prepareRemoveBackground(ShareActivity.this);
            AdsManager.getInstance().showInterstitialAd(this, () -> this.openRemoveBgActivity());
        }
        // Each path also falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
    protected void openRemoveBgActivity() {
        try {
            // The target activity is looked up by class name; if it is not found, the exception is
            // only printed and this screen stays open.
            Class mainClass = Class.forName("vn.dravatra.background.removebg.MainActivity");
            Intent i = new Intent(this, mainClass);
            // NEW_TASK with CLEAR_TOP starts that activity and clears any activities above an
            // existing instance of it in its task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            // Called after finish so that the closing uses BaseActivity's transition.
            applyFinishTransition();
        } catch (ClassNotFoundException e){
            e.printStackTrace();
        }
    }
    /**
     * Rate status codes used by the dialog: 1 after Rate now, 0 after Never ask again, -1 after
     * Feedback.
     */
    private static void onRateNow(DialogInterface dialogInterface, int i) {
        AppDataStore.setRateStatus(1);
    }

    private static void onRateNever(DialogInterface dialogInterface, int i) {
        AppDataStore.setRateStatus(0);
    }

    private void onRateNeutral(DialogInterface dialogInterface, int i) {
        // Feedback calls FeedbackUtils.sendFeedback, stores -1 and then shows a toast.
        com.solvenor.catcamera.utils.FeedbackUtils.sendFeedback(this);
        AppDataStore.setRateStatus(-1);
        Toast.makeText(this, R.string.your_love_great_and_wait_for_update_this_app, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a three-button dialog whose choices store the codes above.
     */
    private void showRateDialog() {
        int rateState = AppDataStore.getRateStatus();
        // The dialog appears unless the status is 1 or -1, so a stored 0 still lets it show.
        if (rateState != 1 && rateState != -1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.rate_dialog_title)
                    .setMessage(R.string.ask_for_rate)
                    .setPositiveButton(R.string.rate_now, ShareActivity::onRateNow)
                    .setNegativeButton(R.string.never_ask_again, ShareActivity::onRateNever)
                    .setNeutralButton(R.string.feedback, this::onRateNeutral)
                    .create().show();
        }
    }
}
