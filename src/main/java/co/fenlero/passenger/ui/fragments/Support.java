/*
 * Sends a free-text message to support on behalf of the signed-in account. The back button leaves
 * the screen, and the send button trims the text, skips blank input, hides the keyboard and posts
 * the text with the account id. A progress dialog covers the request. On success the box is
 * cleared and a toast confirms, but the screen stays open.
 */
package co.fenlero.passenger.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import co.fenlero.passenger.R;
import co.fenlero.passenger.models.rest.SupportMessage;
import co.fenlero.passenger.ui.activities.MainActivity;
import co.fenlero.passenger.utils.AccountTookxi;
import co.fenlero.passenger.utils.RestHelper;
import co.fenlero.passenger.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A message box whose text goes to the support team.
 */
public class Support extends Fragment implements View.OnClickListener {

    private EditText message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, null);
        message = (EditText) view.findViewById(R.id.message);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.send).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.send:
                send();
                break;
        }
    }

    private void send() {
        // Trimming means a message of only spaces counts as blank, and the trimmed text is what
        // gets posted.
        String text = message.getText().toString().trim();
        // A blank message is not sent.
        if (text.length() == 0)
            return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
        ((MainActivity) getActivity()).showProgressDialog();
        // The token goes in the header as "Token <token>"; the body carries the account id and the
        // message text.
        RestHelper.get().apiRest.support("Token " + AccountTookxi.get().getToken(),
                new SupportMessage(AccountTookxi.get().getId(), text))
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // A detached fragment cannot reach MainActivity or its string resources,
                        // so the reply is ignored.
                        if (getActivity() == null)
                            return;
                        ((MainActivity) getActivity()).hideProgressDialog();
                        // Clearing the box after success keeps the same text from being sent
                        // twice. A non-success code leaves the text in place for another try.
                        if (response.isSuccessful()) {
                            message.setText("");
                            Toast.makeText(getActivity(), getString(R.string.support_sent), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // The dialog is hidden only while attached; the toast uses the application
                        // context and always shows.
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).hideProgressDialog();
                        Utils.showToastCheckNetwork();
                    }
                });
    }
}
