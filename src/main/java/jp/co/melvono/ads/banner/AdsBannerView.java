/*
 * A plain view with no drawing of its own anchors a popup that shows an HTML ad when an ad message
 * arrives by local broadcast. createIntent packs the ad parameters into a RECEIVED_MESSAGE intent.
 * While the view is attached, its receiver unpacks them and calls showWithData, which builds a web
 * view popup on the UI thread and places it at the bottom, centre or top of the window. Closing or
 * touching the ad reports back through AdsSdk, and touching also opens the ad's URL.
 */
package jp.co.melvono.ads.banner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;

import jp.co.melvono.ads.AdsSdk;
import jp.co.melvono.ads.R;

public class AdsBannerView extends View {
    /**
     * These keys are shared by createIntent and the receivers, so a rename must change both sides
     * together.
     */
    public static final String KEY_ADS_ID = "ads_id";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_TYPE = "type";
    public static final String KEY_URL = "url";
    public static final String KEY_WIDTH = "width";
    public static final String RECEIVED_MESSAGE = "jp.co.melvono.ads.RECEIVED_MESSAGE";
    /**
     * Registered on attach and unregistered on detach, so messages sent while the view is detached
     * are never shown.
     */
    private BroadcastReceiver receiver;

    /**
     * Any other type value inflates the bottom layout and matches none of the placement cases in
     * showWithData.
     */
    public static final int ADS_TYPE_BOTTOM = 0;
    public static final int ADS_TYPE_CENTER = 1;
    public static final int ADS_TYPE_TOP = 2;
    public static final float WIDTH = 320.0f;
    /**
     * Always this view; it posts the popup work and supplies the window token for showAtLocation.
     */
    View anchorView;
    PopupWindow popupWindow;

    /**
     * width, height and type must be present as decimal text, because Integer.parseInt throws
     * NumberFormatException on null or non-numeric input; for example, "320" becomes 320. content,
     * url and ads_id are copied as strings and may be null.
     */
    public static Intent createIntent(Map<String, String> params) {
        Intent intent = new Intent(RECEIVED_MESSAGE);
        intent.putExtra(KEY_CONTENT, params.get(KEY_CONTENT));
        intent.putExtra(KEY_WIDTH, Integer.parseInt(params.get(KEY_WIDTH)));
        intent.putExtra(KEY_HEIGHT, Integer.parseInt(params.get(KEY_HEIGHT)));
        intent.putExtra(KEY_TYPE, Integer.parseInt(params.get(KEY_TYPE)));
        intent.putExtra(KEY_URL, params.get(KEY_URL));
        intent.putExtra(KEY_ADS_ID, params.get(KEY_ADS_ID));
        return intent;
    }

    public AdsBannerView(Context context) {
        super(context);
        this.popupWindow = null;
        this.receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String content = intent.getStringExtra(KEY_CONTENT);
                // Missing int extras read as -1, and a type of -1 matches none of the three type
                // codes.
                int width = intent.getIntExtra(KEY_WIDTH, -1);
                int height = intent.getIntExtra(KEY_HEIGHT, -1);
                int type = intent.getIntExtra(KEY_TYPE, -1);
                String url = intent.getStringExtra(KEY_URL);
                String adsID = intent.getStringExtra(KEY_ADS_ID);
                AdsBannerView.this.showWithData(content, width, height, type, url, adsID);
            }
        };
        this.anchorView = this;
    }

    /**
     * Same set-up as the one-argument constructor; this is the form used when the view is inflated
     * from XML.
     */
    public AdsBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.popupWindow = null;
        this.receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String content = intent.getStringExtra(KEY_CONTENT);
                int width = intent.getIntExtra(KEY_WIDTH, -1);
                int height = intent.getIntExtra(KEY_HEIGHT, -1);
                int type = intent.getIntExtra(KEY_TYPE, -1);
                String url = intent.getStringExtra(KEY_URL);
                String adsID = intent.getStringExtra(KEY_ADS_ID);
                AdsBannerView.this.showWithData(content, width, height, type, url, adsID);
            }
        };
        this.anchorView = this;
    }

    public AdsBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.popupWindow = null;
        this.receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String content = intent.getStringExtra(KEY_CONTENT);
                int width = intent.getIntExtra(KEY_WIDTH, -1);
                int height = intent.getIntExtra(KEY_HEIGHT, -1);
                int type = intent.getIntExtra(KEY_TYPE, -1);
                String url = intent.getStringExtra(KEY_URL);
                String adsID = intent.getStringExtra(KEY_ADS_ID);
                AdsBannerView.this.showWithData(content, width, height, type, url, adsID);
            }
        };
        this.anchorView = this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach registers again, which pairs with the unregister in onDetachedFromWindow.
        IntentFilter intentFilter = new IntentFilter(RECEIVED_MESSAGE);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.receiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The popup is dismissed here so it does not stay on screen after its anchor leaves the
        // window.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.receiver);
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
        }
        super.onDetachedFromWindow();
    }

    public void showWithData(final String content, final int width, final int height, final int type, final String url, final String adsID) {
        // Posting runs the popup work on the UI thread, whichever thread calls showWithData.
        this.anchorView.post(new Runnable() {
            @Override
            public final void run() {
                // Dismissing the previous popup first keeps at most one ad on screen per view.
                if (AdsBannerView.this.popupWindow != null) {
                    AdsBannerView.this.popupWindow.dismiss();
                    AdsBannerView.this.popupWindow = null;
                }
                LayoutInflater layoutInflater = (LayoutInflater) AdsBannerView.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (layoutInflater == null) {
                    return;
                }
                // TOP shares the bottom layout; only CENTER has a layout of its own.
                int layoutResId = R.layout.ads_banner_bottom;
                if (type == ADS_TYPE_CENTER) {
                    layoutResId = R.layout.ads_banner_center;
                }
                // Inflated without a parent, so the popup's own size, set below, governs the
                // layout.
                View adsView = layoutInflater.inflate(layoutResId, null);
                WebView webView = adsView.findViewById(R.id.webView);

                // Closing dismisses the popup and asks AdsSdk to remove this ad by its id.
                adsView.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        AdsBannerView.this.popupWindow.dismiss();
                        AdsSdk.removeAds(AdsBannerView.this.getContext(), adsID);
                    }
                });

                webView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        // Only ACTION_DOWN acts, so one touch reports a single click, dismisses
                        // the popup and opens the URL; returning false still passes the event to
                        // the web view.
                        if (v.getId() == R.id.webView && event.getAction() == MotionEvent.ACTION_DOWN) {
                            AdsSdk.clickAds(AdsBannerView.this.getContext(), adsID);
                            AdsBannerView.this.popupWindow.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            AdsBannerView.this.getContext().startActivity(intent);
                        }
                        return false;
                    }
                });

                webView.getSettings().setJavaScriptEnabled(true);
                // The content is rendered as HTML text with no base URL.
                webView.loadData(content, "text/html; charset=UTF-8", null);
                // Every popup spans the full width; a centre ad also fills the full height, while
                // the others wrap their content.
                int popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (type == ADS_TYPE_CENTER) {
                    popupHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                // Created as not focusable, so key input stays with the window underneath.
                AdsBannerView.this.popupWindow = new PopupWindow(adsView, ViewGroup.LayoutParams.MATCH_PARENT, popupHeight, false);

                switch (type) {
                    case ADS_TYPE_BOTTOM: {
                        AdsBannerView.this.popupWindow.showAtLocation(AdsBannerView.this.anchorView, Gravity.BOTTOM, 0, 0);
                        break;
                    }
                    case ADS_TYPE_CENTER: {
                        AdsBannerView.this.popupWindow.showAtLocation(AdsBannerView.this.anchorView, Gravity.CENTER, 0, 0);
                        break;
                    }
                    case ADS_TYPE_TOP: {
                        AdsBannerView.this.popupWindow.showAtLocation(AdsBannerView.this.anchorView, Gravity.TOP, 0, 0);
                        break;
                    }
                }
                // Reached after the placement switch whatever the type value, and records the ad
                // as displayed by its id.
                AdsSdk.markDisplayedAds(AdsBannerView.this.getContext(), adsID);
            }
        });
    }
}
