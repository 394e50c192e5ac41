/*
 * Builds a promo code dialog whose positive button first asks for a check and, once validCode has
 * marked the code valid, confirms it and closes. show creates the dialog and takes over that
 * button, reporting the trimmed code to CodeCallback with check set to !valid. validCode and
 * invalidCode update the message, tint and button label, and any edit drops back to the unchecked
 * state.
 */
package co.fenlero.passenger.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.fenlero.passenger.R;
import co.fenlero.passenger.utils.Utils;

public class InputPromoCode extends AlertDialog.Builder {
    TextView textError;
    EditText code;
    ImageView btn_clear;
    /**
     * True only between a validCode call and the next edit or invalidCode call.
     */
    boolean valid;
    CodeCallback codeCallback;
    /**
     * Null until show runs, and both the watcher and validCode use it.
     */
    AlertDialog dialog;

    public InputPromoCode(@NonNull Context context, String promo_code) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.input_promo_code, null);

        textError = (TextView) view.findViewById(R.id.text_error);
        code = (EditText) view.findViewById(R.id.text_promo_code);
        btn_clear = (ImageView) view.findViewById(R.id.btn_clear);

        // The code is prefilled before the watcher is attached, since the watcher would touch the
        // still-null dialog.
        if (promo_code != null) {
            code.setText(promo_code);
            code.setSelection(code.getText().length());
            btn_clear.setVisibility(View.VISIBLE);
        }

        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();
            }
        });

        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit clears the message and returns the underline to the neutral tint.
                reset();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                btn_clear.setVisibility(code.getText().length() > 0 ? View.VISIBLE : View.GONE);
                // Any edit needs a fresh check, so the button goes back to its check label.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getContext().getString(R.string.check));
                valid = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        setTitle(context.getString(R.string.promo_code));
        setMessage(context.getString(R.string.enter_promo_code));
        setView(view);
    }

    /**
     * Setting empty text also fires the watcher, which hides the clear button.
     */
    private void clear() {
        code.setText("");
        reset();
    }

    private void reset() {
        textError.setText("");
        code.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.black2), PorterDuff.Mode.SRC_ATOP);
    }

    public void validCode(double cost) {
        valid = true;
        textError.setTextColor(Color.parseColor("#228247"));
        textError.setText(getContext().getString(R.string.validPromoCode, Utils.getDecimalFormat().format(cost)));
        code.getBackground().setColorFilter(Color.parseColor("#228247"), PorterDuff.Mode.SRC_ATOP);
        // The button now reads confirm, and the next press reports check as false and dismisses
        // the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getContext().getString(R.string.confirm));
    }

    public void invalidCode() {
        valid = false;
        int red = ContextCompat.getColor(getContext(), R.color.red);
        textError.setTextColor(red);
        textError.setText(getContext().getString(R.string.invalidPromoCode));
        code.getBackground().setColorFilter(red, PorterDuff.Mode.SRC_ATOP);
    }

    public void setCodeCallback(CodeCallback codeCallback) {
        this.codeCallback = codeCallback;
    }

    @Override
    public AlertDialog show() {
        dialog = super.create();
        dialog.show();
        // Set after dialog.show because the buttons exist only then; replacing the listener keeps
        // the dialog open after a check press.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank input or a missing callback makes the press do nothing. E.g. typing SAVE10
                // reports (true, "SAVE10") and the dialog stays open; after validCode, the same
                // press reports (false, "SAVE10") and dismisses.
                if (code.getText().toString().trim().length() > 0 && codeCallback != null) {
                    codeCallback.code(!valid, code.getText().toString().trim());
                    if (valid) {
                        dialog.dismiss();
                    }
                }
            }
        });
        return dialog;
    }

    public interface CodeCallback {
        // check is true while the code has not been validated yet
        void code(boolean check, String promoCode);
    }
}
