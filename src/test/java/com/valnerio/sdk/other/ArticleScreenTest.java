/*
 * Loads article 101 through ArticleHttp after login and opens the article browser screen with its
 * title, topic type and id. The test then checks three things: the title shown in the common title
 * bar, the URL the web view loaded with the user's token as _token, and a user agent that carries
 * the SDK marker.
 */
package com.valnerio.sdk.other;

import android.webkit.WebView;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.StandInTestSupport;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.entity.Article;
import com.valnerio.sdk.http.ArticleHttp;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12's screen: an article of the help center opened in the web view. */
public class ArticleScreenTest extends StandInTestSupport {

    @Test
    public void articlePageOpensWithTheUsersToken() {
        login("demo-user");
        Result<Article> article = new Result<>();
        // Only the fields named in this list are requested, and they are exactly the ones the
        // screen is started with.
        ArticleHttp.getInstance().getArticleDetail("101", "title,summary,topic.type,id", article);
        // A plain BaseActivity, set up by Robolectric, serves as the host that starts the article
        // screen.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ArticleDetailWebBrowserActivity.startActivity(host, article.get().title, article.get().topic.type, article.get().id);

        ArticleDetailWebBrowserActivity screen = nextScreen(ArticleDetailWebBrowserActivity.class);
        assertEquals("How to unlock a bike", ((TextView) screen.findViewById(R.id.tv_common_title)).getText().toString());
        WebView page = screen.findViewById(R.id.web_browser);
        // For article 101 the expected URL is the server URL plus
        // /new/#/article/detail/101?_token= and the token. requireNonNull fails the test at once
        // if login left no token.
        assertEquals(server.url() + "/new/#/article/detail/101?_token=" + Objects.requireNonNull(EweiDeskInfo.getmToken()),
                shadowOf(page).getLastLoadedUrl());
        // Only the marker is matched, because the rest of the user agent string comes from the
        // platform.
        assertTrue(page.getSettings().getUserAgentString().contains(" EweiSDK(Android/"));
    }
}
