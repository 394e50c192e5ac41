/*
 * Shows one notification's title, date and HTML content, with a back control that returns to the
 * previous screen. The three values must be set through setData before the view is created. They
 * are held only as fields of this instance, not in the arguments Bundle.
 */
package co.fenlero.passenger.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import co.fenlero.passenger.R;

public class NotificationDetails extends Fragment {

    private String title, date, content;

    /**
     * Returns this so a caller can create, fill and pass on the fragment in one expression.
     */
    public Fragment setData(String title, String date, String content) {
        this.title = title;
        this.date = date;
        this.content = content;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is built here from the layout; the value returned by super is not used.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_notification_details, null);

        // JavaScript is on, and zoom and its controls are off. The transparent background lets the
        // layout behind the content show through.
        WebView mWebView = (WebView) view.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Software rendering
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Webview Text
        mWebView.loadData(content, "text/html; charset=utf-8", "UTF-8");
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.date)).setText(date);
        // Back defers to the activity, which pops this fragment off the back stack when it was
        // added with one.
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }
}
