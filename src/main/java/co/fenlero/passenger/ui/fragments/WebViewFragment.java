/*
 * Shows one static page from the server inside a WebView, under a title bar. The caller sets the
 * page alias and title through setAlias before the view is built. onCreateView then shows the host
 * activity's progress dialog, requests the page by alias, and loads the returned HTML in the
 * language the locale helper selects. The dialog is hidden whether the request succeeds or fails,
 * and the back button hands control to the host activity's own back handling.
 */
package co.fenlero.passenger.ui.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import co.fenlero.passenger.R;
import co.fenlero.passenger.models.rest.StaticPage;
import co.fenlero.passenger.ui.activities.LoginActivity;
import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.utils.LocaleHelper;
import co.fenlero.passenger.utils.RestHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WebViewFragment extends Fragment {

    /**
     * Both stay null until setAlias runs, and onCreateView reads them only once, so they must be
     * set before the fragment is shown.
     */
    private String alias, title;

    /**
     * Returns this fragment so that creation and setup can be chained in one expression, as in new
     * WebViewFragment().setAlias(alias, title).
     */
    public Fragment setAlias(String alias, String title) {
        this.title = title;
        this.alias = alias;
        return this;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_webview, null);

        TextView mTitle = root.findViewById(R.id.title);
        final WebView mWebView = root.findViewById(R.id.webView);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);
        // A transparent background lets the layout behind show through until the page content
        // draws.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mTitle.setText(title);

        showProgressDialog();
        RestHelper.get().apiRest.getStaticPage(alias).enqueue(new Callback<StaticPage>() {
            @Override
            public void onResponse(Call<StaticPage> call, Response<StaticPage> response) {
                // Only a 200 reply loads content, and any other status leaves the WebView blank
                // while the dialog is still hidden below. Language position 0 picks getContent,
                // and any other position picks getContent_kh.
                if (response.code() == 200) {
                    mWebView.loadData(
                            LocaleHelper.get().getPositionLanguage() == 0 ? response.body().getContent() : response.body().getContent_kh(),
                            "text/html; charset=utf-8", "UTF-8");
                }
                hideProgressDialog();
            }

            @Override
            public void onFailure(Call<StaticPage> call, Throwable t) {
                hideProgressDialog();
            }
        });

        root.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        return root;
    }

    /**
     * Casts the host to MainActivity first, and if that cast throws, treats it as a LoginActivity,
     * so this fragment only works inside one of those two activities.
     */
    private void showProgressDialog() {
        try {
            ((MainActivity) getActivity()).showProgressDialog();
        } catch (Exception ex) {
            ((LoginActivity) getActivity()).showProgressDialog();
        }
    }

    private void hideProgressDialog() {
        // A reply that comes after the screen has left its activity has no dialog to hide.
        if (getActivity() == null)
            return;
        try {
            ((MainActivity) getActivity()).hideProgressDialog();
        } catch (Exception ex) {
            ((LoginActivity) getActivity()).hideProgressDialog();
        }
    }
}
