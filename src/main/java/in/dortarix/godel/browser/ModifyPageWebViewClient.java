package in.dortarix.godel.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.dortarix.godel.core.AssetLoader;
import in.dortarix.godel.ui.DortarixBrowserFragment;

/**
 * Injects the page script after every load, then calls modifyPage with the page name, and with the
 * option only when one was given.
 */
public class ModifyPageWebViewClient extends WebViewClient {
    
    final String pageOption,pageName;
    private DortarixBrowserFragment browserFragment;
    public ModifyPageWebViewClient(DortarixBrowserFragment browserFragment,String pageName,String pageOption) {
        this.browserFragment = browserFragment;
        this.pageOption = pageOption;
        this.pageName = pageName;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        String rawJavascript = AssetLoader.getInstance().readAsset("uber.jsa", view
                .getContext());
        // Loaded before the modifyPage call so that call runs after the asset script in the same
        // page.
        view.loadUrl("javascript: " + rawJavascript);
        String javascript;
        // Without an option the one-argument form is used, so the page receives no second
        // argument.
        if (pageOption == null) {
            javascript = String.format("javascript: modifyPage('%s');", pageName);
        } else {
            javascript = String.format("javascript: modifyPage('%s','%s');", pageName, pageOption);
        }
        view.loadUrl(javascript);
        browserFragment.pageController.setPageReady(true);
    }

    @Override
    public void onPageStarted(final WebView view, final String url,
            final Bitmap favicon) {
    	// The literal "load_uber_html" marks the bundled page. Its HTML is loaded with the asset
    	// folder as base so relative paths resolve there, and the same marker is kept as the
    	// history URL.
    	if (url.equals("load_uber_html")) {
            String rawHtml = AssetLoader.getInstance().readAsset("uber_html.jsa", view
                    .getContext());
            view.loadDataWithBaseURL(
                    "file:///android_asset/dortarix/", rawHtml, "text/html", "UTF-8",
                    "load_uber_html");
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean consumed = false;
        // Only tel: links are taken over and sent to the dialer. Every other URL stays in the
        // WebView.
        if (url.startsWith("tel:")) {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            browserFragment.getHostActivity().startActivity(dialIntent);
            consumed = true;
        }
        return consumed;
    }
}
