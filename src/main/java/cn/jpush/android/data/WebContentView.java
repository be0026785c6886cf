/*
 * Builds a bordered vertical panel entirely in code. It has a colored header with an icon and a
 * title, and a scrolling area with label rows, three detail text rows, a row of rating images with
 * a random count, a text body and a large image. Below that is a bar with two buttons, each half
 * the screen width. Asset names and label texts come from a static string table that is unmasked
 * once when the class loads. loadPage later replaces the scroll content with a WebView;
 * destroyWebView, canNavigateBack and navigateBack work on that WebView. Bitmaps staged in
 * pendingIconBitmap or pendingBodyBitmap reach the screen through uiHandler.
 */
package cn.jpush.android.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.ui.PushWebViewClient;
import cn.jpush.android.util.Logger;
import cn.jpush.android.webview.bridge.JsBridge;
import cn.jpush.android.webview.bridge.JsChromeClient;
import cn.jpush.android.webview.bridge.JsHostMethods;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public final class WebContentView extends LinearLayout {
    private Context context;
    private LinearLayout rootLayout;
    private LinearLayout headerLayout;
    /**
     * Package-private so ImageUpdateHandler can set staged bitmaps on it.
     */
    ImageView iconView;
    private TextView titleView;
    private ScrollView scrollView;
    private WebView webView;
    private LinearLayout contentLayout;
    private TextView labelView;
    private TextView detailView1;
    private TextView detailView2;
    private TextView detailView3;
    private TextView secondLabel;
    private TextView bodyText;
    private LinearLayout imageLayout;
    ImageView bodyImage;
    private LinearLayout buttonLayout;
    private Button cancelButton;
    private Button confirmButton;
    /**
     * Width in raw pixels, read once; it sizes the two bottom buttons.
     */
    private int screenWidth;
    private float density;
    /**
     * Both bitmaps stay null when their asset cannot be opened. If the first open fails, the
     * second is never tried, because both share one try block.
     */
    private Bitmap baseBitmap = null;
    private Bitmap altBitmap = null;
    /**
     * Index into layoutPatterns, picked at random once per view; it decides which bitmaps fill the
     * last two rating images.
     */
    private int layoutIndex = 0;
    private LinearLayout starLayout;
    /**
     * Static, so every instance shares one bridge, and each loadPage call replaces it.
     */
    public static JsBridge jsBridge;
    /**
     * Handler() binds to the Looper of the constructing thread, so the view must be built on a
     * thread that has one, normally the UI thread.
     */
    Handler uiHandler = new ImageUpdateHandler(this);
    /**
     * Callers assign one of these and then send message 0 (icon) or 1 (body image) to uiHandler.
     */
    Bitmap pendingIconBitmap, pendingBodyBitmap;
    /**
     * Each pair picks, for the last two rating images, baseBitmap when the entry is 0 and
     * altBitmap otherwise.
     */
    int[][] layoutPatterns = { { 0, 0 }, { 1, 1 }, { 0, 1 } };
    private PushEntity pushEntity;
    private static final String[] strings;
    
    public WebContentView(Context context, PushEntity entity) {
        super(context, null);
        Logger.log();
        this.context = context;
        pushEntity = entity;
        screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        density = this.context.getResources().getDisplayMetrics().density;
        // BitmapFactory.decodeStream returns null for data it cannot decode, so a bad asset leaves
        // the field null rather than throwing.
        try {
            InputStream baseStream = this.context.getAssets().open(strings[11]);
            baseBitmap = BitmapFactory.decodeStream(baseStream);
            baseStream.close();
            InputStream altStream = this.context.getAssets().open(strings[8]);
            altBitmap = BitmapFactory.decodeStream(altStream);
            altStream.close();
        } catch (IOException ex) {
        	
        }
        // nextInt(3) yields 0, 1 or 2, one index per pattern.
        layoutIndex = new Random().nextInt(layoutPatterns.length);
        // The same MATCH_PARENT params are reused for this view and rootLayout.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setPadding(5, 5, 5, 5);
        rootLayout = new LinearLayout(this.context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setPadding(1, 1, 1, 1);
        // The gray background, shown through the 1 px padding and the 1 px top margins of the
        // child rows, draws the border and the separator lines.
        rootLayout.setBackgroundColor(Color.rgb(117, 117, 117));
        this.addView(rootLayout, params);
        // The header height and the 72 px icon are raw pixels and are not scaled by density.
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 75);
        headerLayout = new LinearLayout(this.context);
        headerLayout.setBackgroundColor(Color.rgb(0, 160, 200));
        headerLayout.setPadding(5, 5, 5, 5);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER);
        rootLayout.addView(headerLayout, headerParams);
        LayoutParams iconParams = new LayoutParams(72, 72);
        iconView = new ImageView(this.context);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        try {
            Bitmap iconBitmap = BitmapFactory.decodeStream(this.context.getAssets().open(strings[10]));
            if (iconBitmap != null) {
            	iconView.setImageBitmap(iconBitmap);
            }
        } catch (IOException ex) {
            
        }
        headerLayout.addView(iconView, iconParams);
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleView = new TextView(this.context);
        titleView.setMaxEms(10);
        titleView.setMaxLines(1);
        titleView.setSingleLine(true);
        titleView.setTextColor(Color.BLACK);
        titleView.setPadding(15, 0, 0, 0);
        titleView.setTextSize(20);
        headerLayout.addView(titleView, titleParams);
        LayoutParams scrollerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        scrollView = new ScrollView(this.context);
        // Weight 1 makes the scroll view take whatever height is left between the header and the
        // button bar.
        scrollerParams.weight = 1;
        rootLayout.addView(scrollView, scrollerParams);
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentLayout = new LinearLayout(this.context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout, contentParams);
        LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // labelParams is reused for secondLabel, so both label rows get the same 1 px top gap.
        labelParams.setMargins(0, 1, 0, 0);
        labelView = new TextView(this.context);
        labelView.setPadding(20, 5, 0, 5);
        labelView.setBackgroundColor(Color.rgb(229, 229, 229));
        labelView.setText(strings[9]);
        labelView.setTextColor(Color.BLACK);
        labelView.setTextSize(15);
        contentLayout.addView(labelView, labelParams);
        LayoutParams descParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        descParams.setMargins(0, 1, 0, 0);
        LinearLayout descLayout = new LinearLayout(this.context);
        descLayout.setBackgroundColor(Color.rgb(247, 248, 249));
        descLayout.setGravity(Gravity.CENTER);
        contentLayout.addView(descLayout, descParams);
        // One params object is shared by the three detail rows; detailLayoutParams gives the text
        // column weight 1 so it fills the width beside the rating column.
        LayoutParams detailParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams detailLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        detailLayoutParams.weight = 1;
        LinearLayout detailLayout = new LinearLayout(this.context);
        detailLayout.setOrientation(LinearLayout.VERTICAL);
        descLayout.addView(detailLayout, detailLayoutParams);
        detailView1 = new TextView(this.context);
        detailView1.setPadding(20, 10, 5, 5);
        detailView1.setTextColor(Color.BLACK);
        detailView1.setTextSize(12);
        detailLayout.addView(detailView1, detailParams);
        detailView2 = new TextView(this.context);
        detailView2.setPadding(20, 5, 5, 5);
        detailView2.setTextColor(Color.BLACK);
        detailView2.setTextSize(12);
        detailLayout.addView(detailView2, detailParams);
        detailView3 = new TextView(this.context);
        detailView3.setPadding(20, 5, 5, 10);
        detailView3.setTextColor(Color.BLACK);
        detailView3.setTextSize(12);
        detailLayout.addView(detailView3, detailParams);
        LayoutParams starParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        detailLayoutParams.weight = 1;
        starLayout = new LinearLayout(this.context);
        starLayout.setOrientation(LinearLayout.VERTICAL);
        starLayout.setGravity(Gravity.CENTER);
        // The 100 px right padding keeps the rating column away from the right edge.
        starLayout.setPadding(0, 0, 100, 0);
        descLayout.addView(starLayout, starParams);
        // Must run after the bitmaps are decoded and layoutIndex is chosen, since addImageRow
        // reads all three.
        addImageRow(starLayout);
        secondLabel = new TextView(this.context);
        secondLabel.setBackgroundColor(Color.rgb(229, 229, 229));
        secondLabel.setTextSize(15);
        secondLabel.setPadding(20, 5, 5, 5);
        secondLabel.setTextColor(Color.BLACK);
        secondLabel.setText(strings[6]);
        contentLayout.addView(secondLabel, labelParams);
        LayoutParams bodyParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bodyParams.setMargins(0, 1, 0, 0);
        bodyText = new TextView(this.context);
        bodyText.setBackgroundColor(Color.rgb(247, 248, 249));
        bodyText.setTextSize(12);
        bodyText.setPadding(20, 20, 20, 20);
        bodyText.setTextColor(Color.BLACK);
        contentLayout.addView(bodyText, bodyParams);
        LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        imageLayout = new LinearLayout(this.context);
        imageLayout.setOrientation(LinearLayout.VERTICAL);
        imageLayout.setGravity(Gravity.CENTER);
        imageLayout.setPadding(0, 20, 0, 0);
        contentLayout.addView(imageLayout, imageParams);
        // Unlike the other sizes, this image is density-scaled. For example, at density 2.0 it is
        // 440 by 600 px.
        LayoutParams bodyImageParams = new LayoutParams((int) (220 * density), (int) (300 * density));
        bodyImage = new ImageView(this.context);
        bodyImage.setScaleType(ImageView.ScaleType.FIT_XY);
        try {
            Bitmap bodyBitmap = BitmapFactory.decodeStream(this.context.getAssets().open(strings[12]));
            if (bodyBitmap != null) {
            	bodyImage.setImageBitmap(bodyBitmap);
            }
        } catch (IOException ex) {
            
        }
        imageLayout.addView(bodyImage, bodyImageParams);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttonLayout = new LinearLayout(this.context);
        buttonLayout.setBackgroundColor(Color.rgb(0, 160, 200));
        buttonLayout.setPadding(5, 5, 5, 5);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        rootLayout.addView(buttonLayout, buttonParams);
        // For example, a 1080 px wide screen gives each button 540 px.
        int buttonWidth = screenWidth / 2;
        LayoutParams singleButtonParams = new LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT);
        cancelButton = new Button(this.context);
        cancelButton.setText(strings[7]);
        buttonLayout.addView(cancelButton, singleButtonParams);
        confirmButton = new Button(this.context);
        confirmButton.setText(strings[5]);
        buttonLayout.addView(confirmButton, singleButtonParams);
    }

    /**
     * Adds a horizontal row of rating images and, below it, a random count text to the given
     * vertical layout. The row gets three baseBitmap images only when baseBitmap is non-null, then
     * two images from the chosen pattern. For example, layoutIndex 2 selects {0, 1}, which gives
     * base, base, base, base, alt. A pattern image whose bitmap is null is still added but shows
     * nothing.
     */
    private void addImageRow(LinearLayout imageSetLayout) {
        // These WRAP_CONTENT params are shared by the row, every image in it and the count text.
        LayoutParams imageRowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout imageRowLayout = new LinearLayout(context);
        imageRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        imageRowLayout.setGravity(Gravity.CENTER);
        imageSetLayout.addView(imageRowLayout, imageRowParams);
        if (baseBitmap != null) {
            for (int i = 0; i < 3; i++) {
                ImageView baseImageView = new ImageView(context);
                baseImageView.setImageBitmap(baseBitmap);
                imageRowLayout.addView(baseImageView, imageRowParams);
            }
        }
        int[] pattern = layoutPatterns[layoutIndex];
        if (pattern.length == 2) {
            ImageView patternImageView = new ImageView(context);
            patternImageView.setImageBitmap(pattern[0] == 0 ? baseBitmap : altBitmap);
            imageRowLayout.addView(patternImageView, imageRowParams);
            ImageView patternImageView2 = new ImageView(context);
            patternImageView2.setImageBitmap(pattern[1] == 0 ? baseBitmap : altBitmap);
            imageRowLayout.addView(patternImageView2, imageRowParams);
        } else {
            for (int i = 0; i < 2; i++) {
                ImageView altImageView = new ImageView(context);
                altImageView.setImageBitmap(altBitmap);
                imageRowLayout.addView(altImageView, imageRowParams);
            }
        }
        Random random = new Random();
        // nextInt(2000) + 200 gives a value from 200 to 2199. For example, a draw of 0 shows 200,
        // followed by the suffix from strings[4].
        int views = random.nextInt(2000) + 200;
        TextView viewCount = new TextView(context);
        viewCount.setPadding(10, 5, 5, 5);
        viewCount.setTextSize(15);
        viewCount.setText(String.valueOf(views) + strings[4]);
        imageSetLayout.addView(viewCount, imageRowParams);
    }
    
    /**
     * Both layout overrides only delegate to LinearLayout.
     */
    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * NewApi is suppressed for WebView.removeJavascriptInterface, which needs API level 11.
     */
    @SuppressLint("NewApi")
	public final void loadPage(String url, boolean jsEnabled, boolean zoomEnabled) {
        new StringBuilder(strings[2]).append(url).toString();
        Logger.log();
        // The constructor always sets contentLayout, so this branch runs for every built view.
        if (contentLayout != null) {
            headerLayout.setVisibility(View.GONE);
            // This discards the label rows, text and image, and nothing in this class rebuilds
            // them.
            contentLayout.removeAllViews();
            LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            contentParams.weight = 1;
            webView = new WebView(context);
            // clearCache(true) together with LOAD_NO_CACHE means each load is fetched fresh rather
            // than served from the WebView cache.
            webView.clearCache(true);
            webView.getSettings().setJavaScriptEnabled(jsEnabled);
            webView.getSettings().setDefaultTextEncodingName(strings[3]);
            webView.getSettings().setSupportZoom(zoomEnabled);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Overwrites the shared static bridge with one bound to this view's push entity.
            jsBridge = new JsBridge(context, pushEntity);
            webView.removeJavascriptInterface(strings[0]);
            webView.setWebChromeClient(new JsChromeClient(strings[1], JsHostMethods.class));
            webView.setWebViewClient(new PushWebViewClient(pushEntity));
            webView.loadUrl(url);
            webView.requestFocus();
            contentLayout.addView(webView, contentParams);
            // After a page loads, only the confirm button stays visible; its handler comes from
            // setConfirmListener.
            cancelButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
        }
    }

   /**
    * Does nothing if loadPage was never called.
    */
   public final void destroyWebView() {
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * Returns false before loadPage, because webView is still null.
     */
    public final boolean canNavigateBack() {
        return webView != null && webView.canGoBack();
    }

    /**
     * Throws NullPointerException if loadPage has not run; check canNavigateBack first.
     */
    public final void navigateBack() {
        webView.goBack();
    }

    /**
     * The button object persists through loadPage, so a listener set before or after loading stays
     * in effect.
     */
    public final void setConfirmListener(OnClickListener confirmListener) {
        if (confirmButton != null) {
            confirmButton.setOnClickListener(confirmListener);
        }
    }
    
    /**
     * A five-entry key, applied cyclically by character position (i % 5).
     */
    private static final int[] Mask = { 0x51, 0x53, 0x71, 0x69, 0x5a };

    static {
        // Each table entry is XOR-masked with the repeating Mask key
        String[] masked = new String[13];
        // The table holds 13 entries, indexed 0 to 12 throughout the class.
        String[] raw = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
        for (int index = 0; index < raw.length; index++) {
            char[] data = raw[index].toCharArray();
            for (int i = 0; i < data.length; i++) {
                // XOR with the same key both masks and unmasks, so this one loop turns each stored
                // entry into its usable text.
                data[i] = (char) (data[i] ^ Mask[i % 5]);
            }
            // Interned, so equal entries share a single String instance.
            masked[index] = new String(data).intern();
        }
        strings = masked;
        // The shared bridge starts as null until the first loadPage call.
        jsBridge = null;
    }
}
