package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** 웹뷰 안의 페이지 이동 차단 — shouldOverrideUrlLoading true 반환으로 어떤 네비게이션도 금지 */
public final class BlockingWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true means the WebView never loads any requested URL itself.
        return true; // 모든 URL 로딩 완전 차단
    }
}
