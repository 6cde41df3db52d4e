/*
 * Shows one upcoming sale: a header image, a title and an HTML description in a web view. The sale
 * arrives in one of two ways. A JSON string in the SALE_MESSAGE extra is rendered at once. Without
 * it, an id in SALE_OXID_MESSAGE is looked up in the upcoming-sales list downloaded from the API.
 * renderSale needs saleData set first and sizes the image from imageHeight. If the description
 * contains the placeholder imageFakeUrl, the page is built from the category description plus img
 * tags rewritten by renderImagesHtmlFrom; otherwise the description is wrapped as it is. Parse
 * failures and an unknown id close the screen through onBackPressed.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.FutureDiscounts;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberWebView;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.GlobalConfig;
import com.squareup.picasso.Picasso;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FutureDiscountActivity extends DrawerActivity {

    public static final String IMG_HEIGHT_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.FutureDiscountActivity.IMG_HEIGHT";
    public static final String SALE_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.FutureDiscountActivity.SALE_MESSAGE";
    public static final String SALE_OXID_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.FutureDiscountActivity.SALE_OXID_MESSAGE";

    /**
     * Placeholder text that marks image paths in the description. Its presence switches renderSale
     * to the image-rewrite branch, and renderImagesHtmlFrom replaces it with the images_domain
     * string.
     */
    public static final String imageFakeUrl = "[{" + "$oViewConf->getCurrentHomeDir()}]";

    public JSONObject saleData;
    
    protected int imageHeight;
    protected String saleId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.future_discount_activity);
        screenName = "Future discount";

        Intent intent = getIntent();
        // Row height passed from the list screen so the header image matches the list cell; 170
        // pixels when the extra is absent.
        imageHeight = intent.getIntExtra(IMG_HEIGHT_MESSAGE, 170);
        
        if (intent.hasExtra(SALE_MESSAGE)) {
            try {
                saleData = new JSONObject(intent.getStringExtra(SALE_MESSAGE));
            } catch (JSONException e) {
                e.printStackTrace();
                // Without valid sale data there is nothing to show, so the screen closes; the
                // return keeps renderSale from running on a null saleData.
                onBackPressed();
                return;
            }
            renderSale();
        } else {
            showLoadingDialog();
            saleId = intent.getStringExtra(SALE_OXID_MESSAGE);
            MemberAPI api = getApi();
            // This call has its own receiver, so the result is handled here rather than in
            // responseFromApiReceivedSuccess.
            api.downloadAsync("categories", "get_upcoming_sales_list", "GET", null, null, new APIReceiver() {
                @Override
                public void responseFromApiReceived(JSONObject json, Map<String, String> info) {
                    try {
                        JSONArray sales = json.getJSONArray("data");
                        int count = sales.length();
                        // Linear scan for the first sale whose sDisId equals saleId. A match
                        // renders the sale and returns before the onBackPressed below.
                        for (int i = 0; i<count; i++) {
                            JSONObject item = sales.getJSONObject(i);
                            if (item.getString("sDisId").equals(saleId)) {
                                saleData = item;
                                renderSale();
                                hideLoadingDialog();
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Reached when no sale matched or the response could not be read.
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void responseFromApiReceivedSuccess(JSONObject json) {

    }

    protected void renderSale() {
        try {
            setTitle(Html.fromHtml(saleData.getString("sTitle")).toString());
            ImageView imageView = (ImageView) findViewById(R.id.imageView);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.height = imageHeight;
            imageView.setLayoutParams(params);
            
            Picasso.with(this).load(saleData.getString("mob_img"))
                    .into(imageView);

            final String style = "@font-face {\n" +
                    "    font-family: 'Avenir';\n" +
                    "    src: url('fonts/Avenir-Medium.ttf');\n" +
                    "}*{margin:0; padding:0; } body {" +
                    "width: 100%; " +
                    " font-family: 'Avenir-Medium';}" +
                    " div,p {color: #aaa;" +
                    "font-size: 12px; " +
                    "text-align: center;" +
                    "line-height: 22px; " +
                    "width: 100%;}" +
                    " " +
                    "body > p{width:95%; margin: auto;} .images img {float: left; width: 48%;margin-left: 5px;} .clean{clear:both; }";
            // fromHtml(...).toString() decodes HTML entities, so escaped markup in the field
            // becomes literal tag text that the placeholder test and the img pattern below can
            // find.
            String html = Html.fromHtml(saleData.getString("nfq_announce_desc")).toString();
            if (!html.contains(imageFakeUrl)) {
                // The clean div after the images clears the floats set by the .images img rule in
                // the style.
                html = "<div class=\"images\">" + html + "</div><div class=\"clean\">&nbsp;</div>";

            } else {
                html = Html.fromHtml(saleData.getString("catDescription")).toString()
                        + "<div class=\"images\">" + renderImagesHtmlFrom(html) + "</div><div class=\"clean\">&nbsp;</div>";
            }

            MemberWebView webView = (MemberWebView) findViewById(R.id.webView);
            webView.css += style;
            html = "<html><style>" + style + "</style><body>" + html + "</body></html>";

            // The asset base URL lets the relative font url in the style load from the app's
            // assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
            
        } catch (JSONException e) {
            e.printStackTrace();
            onBackPressed();
        }

    }

    /**
     * Collects only img tags with alt, title, src and style attributes in that exact order, drops
     * the style attribute and swaps the placeholder for images_domain. All other text, and tags of
     * any other shape, are discarded, and no match gives an empty string. For <img alt="a"
     * title="b" src="P/x.jpg" style="s" />, with P the placeholder and D the images_domain string,
     * the output is <img alt="a" title="b" src="D/x.jpg" />.
     */
    public String renderImagesHtmlFrom(String html) {

        // Create a pattern to match img tags
        Pattern p = Pattern.compile("(<img alt=\\\"[^\\\"]*\\\" title=\\\"[^\\\"]*\\\" src=\\\"([^\\\"]*)\\\") style=\\\"[^\\\"]*\\\" />");
        // Create a matcher with an input string
        Matcher m = p.matcher(html);
        
        boolean result;
        String html_buf = "";
        String urlStart = GlobalConfig.context.getString(R.string.images_domain);
        do { // Loop through all matches
            result = m.find(); //Find next match
            if (result) { // If there was a match then do something.
                // Get the matched string. group(1) is for the first set of parenthesis
                String input_tag_matched = m.group(1);
                // group(1) ends just after the src attribute, so adding " />" closes the tag
                // without the style.
                input_tag_matched = input_tag_matched.replace(imageFakeUrl, urlStart);

                // attach it to our starting string
                html_buf = html_buf + input_tag_matched + " />";
            }
        } while (result);
        return html_buf;
    }
}
