/*
 * Shows an HTML page supplied by the caller in a WebView and returns three form values from it.
 * onCreate loads the body from the ThreeDRequestDetails in the ARG_DETAILS extra as base64 data,
 * with JavaScript enabled. After each page load, the URL path without everything up to its first
 * slash is compared, ignoring case, with the details' response suffix. On a match,
 * evaluateResultStatus reads a hidden status field. checkSuccessAndFetch then either finishes
 * without a result or reads three values. parseResultAndFinish URL-encodes those values and
 * returns them as a String array with RESULT_OK.
 */
package com.obratra.android.activity;

import app.core.ActivityHelper;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obratra.android.R;
import com.obratra.android.io.Request.ThreeDRequestDetails;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Screen that shows the 3D Secure page in a WebView.
 *
 * The page body comes from the {@link ThreeDRequestDetails} passed by the calling activity in the
 * "ARG_DETAILS" extra.
 *
 * When a page whose last path segment matches the response URL suffix has loaded and reports
 * success, the cres, PaRes and MD values are read from the page, URL-encoded and returned to the
 * calling activity in the "ARG_DETAILS" result extra. Otherwise the screen just finishes.
 */
public final class ThreeDSecureCheckActivity extends ObraTraActivity {

    /**
     * Must be set before the page loads; its getter throws while it is unset.
     */
    public ThreeDRequestDetails threeDRequestDetails;

    /**
     * Shows the URL of each page as it starts and finishes loading.
     */
    public TextView urlDebugView;

    public static final Companion COMPANION = new Companion(null);

    public final ThreeDRequestDetails getThreeDRequestDetails() {
        // If the field is still null, Intrinsics throws UninitializedPropertyAccessException, so
        // the return after it is never reached.
        ThreeDRequestDetails details = this.threeDRequestDetails;
        if (details != null) {
            return details;
        } else {
            Intrinsics.throwUninitializedProperty("threeDRequestDetails");
            return null;
        }
    }

    public final void setThreeDRequestDetails(ThreeDRequestDetails details) {
        // Rejects null with an exception, so the field can be null only before its first set.
        Intrinsics.checkNotNullParameter(details, "<set-?>");
        this.threeDRequestDetails = details;
    }

    public final TextView getUrlDebug() {
        TextView urlDebug = this.urlDebugView;
        if (urlDebug != null) {
            return urlDebug;
        } else {
            Intrinsics.throwUninitializedProperty("urlDebug");
            return null;
        }
    }

    public final void setUrlDebug(TextView urlDebug) {
        Intrinsics.checkNotNullParameter(urlDebug, "<set-?>");
        this.urlDebugView = urlDebug;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_three_d_secure_check);
        ActivityHelper.applyWindowInsets(this.findViewById(R.id.container_screen));
        this.setUrlDebug(this.findViewById(R.id.url_debug));
        // Without this extra the details stay unset, and the getThreeDRequestDetails call when
        // loading the page throws.
        if (this.getIntent().hasExtra("ARG_DETAILS")) {
            // API 33 added the typed getParcelableExtra overload; older versions use the untyped
            // one and cast. checkNotNull throws if the extra holds null.
            if (Build.VERSION.SDK_INT >= 33) {
                Object parcelableExtra = this.getIntent().getParcelableExtra("ARG_DETAILS", ThreeDRequestDetails.class);
                Intrinsics.checkNotNull(parcelableExtra);
                this.setThreeDRequestDetails((ThreeDRequestDetails)parcelableExtra);
            } else {
                Parcelable parcelableExtra = this.getIntent().getParcelableExtra("ARG_DETAILS");
                Intrinsics.checkNotNull(parcelableExtra);
                this.setThreeDRequestDetails((ThreeDRequestDetails)parcelableExtra);
            }
        }
        WebViewClient eventListener = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                ThreeDSecureCheckActivity.this.getUrlDebug().setText(url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ThreeDSecureCheckActivity.this.getUrlDebug().setText(url);
                Uri uri = Uri.parse(url);
                String lastSegment;
                String fragment;
                if (uri != null) {
                    String path = uri.getPath();
                    if (path != null) {
                        fragment = path;
                        // Drops everything up to and including the first slash. For example, the
                        // path /pay/done becomes pay/done, which is then compared with the suffix.
                        lastSegment = fragment.substring(StringsKt.indexOf(fragment, "/", 0, false) + 1);
                        Intrinsics.checkNotNullExpressionValue(lastSegment, "substring(...)");
                    } else {
                        // A URL with no path gives null, which does not equal the suffix.
                        lastSegment = null;
                    }
                    fragment = lastSegment;
                    // Case is ignored, so PAY/DONE matches a suffix of pay/done.
                    if (StringsKt.equals(fragment, ThreeDSecureCheckActivity.this.getThreeDRequestDetails().getResponseUrlSuffix(), true)) {
                        ThreeDSecureCheckActivity.onResponseReceived(ThreeDSecureCheckActivity.this, view, String.valueOf(url));
                    }
                }
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        };
        WebView webView = this.findViewById(R.id.mWebView);
        // The client is set before loading so that events for the first page are received.
        webView.setWebViewClient(eventListener);
        // evaluateJavascript, which reads the result, depends on JavaScript being enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        // The body is encoded as UTF-8 and then base64, and loadData decodes it because its
        // encoding argument is base64.
        webView.loadData(Base64.encodeToString(this.getThreeDRequestDetails().getBody().getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html", "base64");
    }

    @Override
    public void onBackPressed() {
        // Back finishes without setting a result.
        this.finish();
    }

    public static final void onResponseReceived(ThreeDSecureCheckActivity activity, WebView view, String url) {
        activity.evaluateResultStatus(view, url);
    }

    private final void evaluateResultStatus(WebView view, String url) {
        // A null view ends the chain without finishing or setting a result.
        if (view == null) {

        } else {
            // The script yields the hidden status value, or FAIL when the element is absent. The
            // callback receives it JSON-encoded, with surrounding quotes.
            view.evaluateJavascript(
                    "if(document.getElementById(\"hidStatus\")) {document.getElementById(\"hidStatus\").value} else {\"FAIL\"}"
                    , (status) -> checkSuccessAndFetch(view, "[document.getElementById(\"cres\").value,document.getElementById(\"PaRes\").value,document.getElementById(\"MD\").value]", this, status));
        }
    }

    private static final void checkSuccessAndFetch(WebView view, String getStatement, ThreeDSecureCheckActivity activity, String status) {
        Intrinsics.checkNotNullParameter(getStatement, "$getStatement");
        Intrinsics.checkNotNullParameter(activity, "this$0");
        // Both the quoted JSON form and a bare SUCCESS are accepted, ignoring case. Anything else,
        // including FAIL, finishes without a result, so the caller gets RESULT_CANCELED.
        if (!StringsKt.equals(status, "\"SUCCESS\"", true) && !StringsKt.equals(status, "SUCCESS", true)) {

            activity.finish();

        } else {

            // The statement returns the cres, PaRes and MD values as one JSON array.
            view.evaluateJavascript(getStatement, (result) -> parseResultAndFinish(activity, result));

        }
    }

    private static final void parseResultAndFinish(ThreeDSecureCheckActivity activity, String result) {
        try {
            Intrinsics.checkNotNullParameter(activity, "this$0");
            Intrinsics.checkNotNull(result);
            // Strips the enclosing brackets and splits on commas. At least three parts are
            // expected.
            java.util.List<String> parts = StringsKt.split(result.substring(1, result.length() - 1), new String[]{","}, false, 0);
            String[] details = new String[3];
            // Each part keeps the text between its first and second quote, which is then
            // URL-encoded. For example, ["a b","c","d"] yields a+b, c and d.
            for (int i = 0; i < details.length; i++) { String part = StringsKt.substringAfter(parts.get(i), "\"", parts.get(i)); details[i] = URLEncoder.encode(StringsKt.substringBefore(part, "\"", part), "UTF-8"); }
            Intent resultIntent = new Intent();
            // The values come back in cres, PaRes, MD order, under the same key the input used.
            resultIntent.putExtra("ARG_DETAILS", details);
            activity.setResult(Activity.RESULT_OK, resultIntent);
            activity.finish();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as from URLEncoder) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * An empty holder reached through COMPANION; the marker argument is ignored.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
