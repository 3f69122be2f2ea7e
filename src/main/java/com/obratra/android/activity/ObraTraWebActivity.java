/*
 * Hosts a WebView that opens a portal page by POSTing the session token together with codes taken
 * from the launching intent. Only https URLs whose host matches the portal domain load inside the
 * view; every other link is intercepted and offered in a confirmation dialog for opening in an
 * outside app. The chrome client keeps at most one pending file-upload callback, which the
 * activity-result launcher later answers with the picked Uri or with null. Toolbar items and the
 * back callback move through WebView history, and after each finished page the toolbar's back and
 * forward items are re-enabled or disabled to match.
 */
package com.obratra.android.activity;

import app.core.ActivityHelper;
import app.core.SessionState;
import databinding.WebActivityBinding;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;

import com.obratra.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ObraTraWebActivity extends ObraTraActivity
{
    public static final Companion Companion = new Companion(null);
    private static final String TAG = ObraTraWebActivity.class.getSimpleName();

    private WebActivityBinding binding;

    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Registered while the field is initialised, because activity-result launchers must be
     * registered before the activity reaches the STARTED state.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
        activityResult -> handleFileChooserResult(this, activityResult));

    /**
     * A non-OK result or a missing data Uri cancels the upload with null; otherwise a one-element
     * array is delivered. The field is cleared in every case, so the page can open the chooser
     * again.
     */
    private static final void handleFileChooserResult(final ObraTraWebActivity activity, final androidx.activity.result.ActivityResult result)
    {
        if (result.getResultCode() != RESULT_OK)
        {
            activity.clearFilePathCallback();
            return;
        }

        Intent intent = result.getData();
        Uri uri = intent != null ? intent.getData() : null;
        if (uri == null)
        {
            activity.clearFilePathCallback();
            return;
        }

        Uri[] results = new Uri[1];
        results[0] = uri;

        final ValueCallback<Uri[]> filePathCallback = activity.filePathCallback;
        if (filePathCallback != null)
        {
            filePathCallback.onReceiveValue(results);
        }
        activity.filePathCallback = null;
    }

    /**
     * Answering null tells the WebView the selection was cancelled; leaving the callback
     * unanswered would stop later file inputs from opening a chooser.
     */
    private final void clearFilePathCallback()
    {
        final ValueCallback<Uri[]> filePathCallback = this.filePathCallback;
        if (filePathCallback != null)
        {
            filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = null;
    }

    /**
     * Encodes the token for a form body, so for example "a+b&c" becomes "a%2Bb%26c". UTF-8 is
     * always supported in Java, so the empty-string fallback is not reached in practice.
     */
    private final String getEncodedParameter()
    {
        try
        {
            return URLEncoder.encode(SessionState.sessionToken, StandardCharsets.UTF_8.toString());
        }
        catch (UnsupportedEncodingException ignored)
        {
            return "";
        }
    }

    /**
     * Returns true only when it actually moved back; the menu handler and the back callback both
     * use this result.
     */
    private final boolean goBackIfPossible()
    {
        if (binding.webView.canGoBack())
        {
            binding.webView.goBack();

            return true;
        }

        return false;
    }

    private final boolean goForwardIfPossible()
    {
        if (binding.webView.canGoForward())
        {
            binding.webView.goForward();
            return true;
        }

        return false;
    }

    private final boolean isObjectViewerUrl(String url)
    {
        final Pattern pattern = Pattern.compile("ObjectViewer\\.aspx\\?.+", Pattern.CASE_INSENSITIVE);
        final Matcher m = pattern.matcher(url);

        return m.find();
    }

    private final boolean matchesObraTraUrl(String url)
    {
        if (url == null)
        {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return "https".equalsIgnoreCase(uri.getScheme()) && host != null
            && Pattern.matches("(?:[^/]*\\.)?parkingservice\\.example", host.toLowerCase(Locale.ROOT));
    }

    private final void openInBrowser(Uri uri)
    {
        Objects.toString(uri);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            showErrorDialog();
        }
    }

    private final void loadUrl(final WebView view, String url)
    {
        if (view != null)
        {
            view.loadUrl(url);
        }
    }

    private final void configureWebView(String portalUrl, String authorityCode, String typeCode)
    {
        // An empty or non-matching portal URL returns early, leaving the view unconfigured with
        // nothing loaded.
        if (portalUrl.length() == 0 || !matchesObraTraUrl(portalUrl))
        {
            return;
        }

        binding.webView.getSettings().setUserAgentString(
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36");

        binding.webView.getSettings().setJavaScriptEnabled(true);

        binding.webView.getSettings().setAllowFileAccess(true);

        binding.webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Refreshed after every finished page so the back and forward menu items follow
                // the history.
                updateNavigationState(ObraTraWebActivity.this);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                if (request == null)
                {
                    return false;
                }

                Uri url = request.getUrl();

                // Every navigation is consumed: matching URLs are loaded into the same view
                // explicitly, and all others go to the confirmation dialog and never load here.
                if (isObraTraUrl(ObraTraWebActivity.this,url.toString()))
                {
                    loadUrlInView(ObraTraWebActivity.this, view, url.toString());
                    return true;
                }

                promptExternalLink(ObraTraWebActivity.this, url);
                return true;
            }
        });

        binding.webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> callback,
                FileChooserParams fileChooserParams)
            {
                // Any earlier pending callback is cancelled before the new one is stored, so at
                // most one is outstanding.
                cancelFileChooser(ObraTraWebActivity.this);
                setFilePathCallback(ObraTraWebActivity.this, callback);

                Intent intent = (new Intent(Intent.ACTION_GET_CONTENT))
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");

                getFileChooserLauncher(ObraTraWebActivity.this).launch(intent);

                // Returning true means this activity takes responsibility for answering the
                // callback.
                return true;
            }
        });

        binding.webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
            handleDownload(ObraTraWebActivity.this, url, userAgent, contentDisposition, mimetype, contentLength));

        // Only the token is URL-encoded; the authority and type codes are inserted as given, so
        // they must already be safe in a form body.
        String postData = "L=" + getEncodedParameter() + "&A=" + authorityCode + "&P=PURCHASEACTIVATABLE&T=" + typeCode;

        postEncodedUrl(portalUrl, postData);
    }

    private static final void handleDownload(
        ObraTraWebActivity activity,
        String url,
        String userAgent,
        String contentDisposition,
        String mimetype,
        long contentLength)
    {
        // Only a PDF served from an object-viewer URL is offered for opening outside; every other
        // download shows the error dialog.
        if ("application/pdf".equals(mimetype))
        {
            if (activity.isObjectViewerUrl(url))
            {
                Uri uri = Uri.parse(url);
                activity.showExternalLinkDialog(uri);
                return;
            }
        }

        activity.showErrorDialog();
    }

    /*
 * POSTs the already built form data to the given URL.
 */
    private final void postEncodedUrl(String url, String encodedPostData)
    {
        WebView webView = binding.webView;

        // Convert the string to a byte array
        byte[] postData = encodedPostData.getBytes(StandardCharsets.UTF_8);

        // Load the URL with the form data
        webView.postUrl(url, postData);
    }

    private final void registerBackHandler()
    {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                // If the WebView has history this steps back and stops; otherwise the activity
                // finishes.
                if (canGoBackInWebView(ObraTraWebActivity.this))
                {
                    return;
                }

                finish();
            }
        });
    }

    private final void showErrorDialog()
    {
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.activity_view_error_title).setMessage(R.string.activity_view_error_message)
            .setPositiveButton(R.string.dialog_button_okay, null).show();
    }

    private final void showExternalLinkDialog(final Uri url)
    {
        // The dialog shows only a title; confirming hands the Uri to an outside app through
        // openInBrowser.
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.activity_view_external_link_title_message)
            .setPositiveButton(R.string.activity_view_external_link_positive_button, (dialog, which) -> openExternalLink(ObraTraWebActivity.this, url, dialog, which))
            .setNegativeButton(R.string.action_cancel, null).show();
    }

    private static final void openExternalLink(
        ObraTraWebActivity activity,
        Uri url,
        DialogInterface dialog,
        int which)
    {
        activity.openInBrowser(url);
    }

    private final void updateMenuState()
    {
        // Each item is enabled only while the WebView can move in that direction.
        Menu menu = binding.appBar.toolbar.getMenu();

        ActivityHelper.setMenuItemEnabled(this, menu, R.id.action_go_back, binding.webView.canGoBack());

        ActivityHelper.setMenuItemEnabled(this, menu, R.id.action_go_forward, binding.webView.canGoForward());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = WebActivityBinding.inflate(getLayoutInflater());

        setContentView(binding.root);

        // With no fragment recorded, the inherited onBackPressed defers to the platform, which
        // reaches the callback registered in registerBackHandler.
        clearCurrentFragment();
        ActivityHelper.setupWindow(this);

        ActivityHelper.applyWindowInsets(binding.root);

        String portalUrl = getIntent().getStringExtra("obratra.intent.extra.PORTAL_URL");
        // Missing extras become empty strings, so a missing portal URL is rejected by the length
        // check in configureWebView.
        if (portalUrl == null)
            portalUrl = "";

        String authorityCode = getIntent().getStringExtra("obratra.intent.extra.AUTHORITY_CODE");
        if (authorityCode == null)
            authorityCode = "";

        String typeCode = getIntent().getStringExtra("obratra.intent.extra.TYPE_CODE");
        if (typeCode == null)
            typeCode = "";

        // Runs after setContentView because configureWebView uses the binding's WebView.
        configureWebView(portalUrl, authorityCode, typeCode);
        registerBackHandler();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionbar_generic_web, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.action_go_back)
        {
            return goBackIfPossible();
        }
        if (itemId == R.id.action_go_forward)
        {
            return goForwardIfPossible();
        }
        if (itemId == android.R.id.home)
        {
            // Up navigation closes the activity instead of moving through WebView history.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The name reads like a query, but this call navigates back whenever history allows it.
     */
    public static final boolean canGoBackInWebView(ObraTraWebActivity activity)
    {
        return activity.goBackIfPossible();
    }

    public static final boolean isObraTraUrl(ObraTraWebActivity activity, String url)
    {
        return activity.matchesObraTraUrl(url);
    }

    public static final void loadUrlInView(ObraTraWebActivity activity, WebView view, String url)
    {
        activity.loadUrl(view, url);
    }

    public static final void cancelFileChooser(ObraTraWebActivity activity)
    {
        activity.clearFilePathCallback();
    }

    /**
     * Replaces the field without answering the previous callback, so callers cancel first, as
     * onShowFileChooser does.
     */
    public static final void setFilePathCallback(ObraTraWebActivity activity, ValueCallback callback)
    {
        activity.filePathCallback = callback;
    }

    public static final androidx.activity.result.ActivityResultLauncher getFileChooserLauncher(ObraTraWebActivity activity)
    {
        return activity.fileChooserLauncher;
    }

    public static final void promptExternalLink(ObraTraWebActivity activity, Uri url)
    {
        activity.showExternalLinkDialog(url);
    }

    public static final void updateNavigationState(ObraTraWebActivity activity)
    {
        activity.updateMenuState();
    }

    public static final class Companion
    {
        public Companion(DefaultConstructorMarker defaults)
        {
            this();
        }

        private Companion()
        {
        }
    }
}
