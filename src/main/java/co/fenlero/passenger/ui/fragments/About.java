/*
 * Shows the app name and the build's version string, and opens two web pages on top of itself.
 * Clicks on the back, terms and privacy views all go to one onClick that switches on the view id.
 * Each page opens in a WebViewFragment that is given an alias and a title.
 */
package co.fenlero.passenger.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.fenlero.passenger.BuildConfig;
import co.fenlero.passenger.R;

/**
 * The app's name and version, with the terms of use and privacy policy pages.
 */
public class About extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, null);
        ((TextView) view.findViewById(R.id.name)).setText(getString(R.string.app_name));
        ((TextView) view.findViewById(R.id.version)).setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
        // Back is handed to the activity, so it leaves this screen the same way the system back
        // button does.
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.terms_of_use).setOnClickListener(this);
        view.findViewById(R.id.privacy_policy).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.terms_of_use:
                openPage("terms_of_use", getString(R.string.terms_of_use));
                break;
            case R.id.privacy_policy:
                openPage("privacy_police", getString(R.string.privacy_policy));
                break;
        }
    }

    /**
     * The same pages PhoneRegistration links, by the same aliases.
     */
    private void openPage(String alias, String title) {
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setAlias(alias, title);
        // add keeps About underneath the page, and addToBackStack lets back remove the page and
        // show About again. The four animations are for enter and exit, and for the reverse when
        // the entry is popped.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.in_right, R.anim.out_left, R.anim.in_left, R.anim.out_right)
                .add(R.id.fragment_container, webViewFragment).addToBackStack(null).commit();
    }
}
