// Stand-in for the country picker library's com.hbb20.CountryCodePicker (the served version lacks
// setFlavorName): a row showing the selected country's code; a tap offers the countries of
// java.util.Locale in a list dialog, and a choice is reported to the listener.
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.priveza.brewmaster.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends LinearLayout {

    /** Told each time the selected country changes. */
    public interface OnCountryChangeListener {
        void onCountrySelected();
    }

    private final TextView mTextSelected;
    private String mSelectedNameCode = Locale.getDefault().getCountry();
    private OnCountryChangeListener mListener;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextSelected = new TextView(context);
        mTextSelected.setId(R.id.textView_selectedCountry);
        addView(mTextSelected);
        TextView arrow = new TextView(context);
        arrow.setText(" \u25BE");
        addView(arrow);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryDialog();
            }
        });
        showSelected();
    }

    /** Names the app's flavour of the picker; the stand-in offers one country list to all. */
    public void setFlavorName(String flavorName) {
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        mListener = listener;
    }

    /** Selects the country with this ISO 3166 alpha-2 code and tells the listener. */
    public void setCountryForNameCode(String nameCode) {
        mSelectedNameCode = nameCode.toUpperCase(Locale.ROOT);
        showSelected();
        if (mListener != null) {
            mListener.onCountrySelected();
        }
    }

    public String getSelectedCountryNameCode() {
        return mSelectedNameCode;
    }

    public String getSelectedCountryName() {
        return new Locale("", mSelectedNameCode).getDisplayCountry();
    }

    private void showSelected() {
        mTextSelected.setText(mSelectedNameCode);
    }

    private void showCountryDialog() {
        final List<String> codes = new ArrayList<>();
        Collections.addAll(codes, Locale.getISOCountries());
        Collections.sort(codes, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return new Locale("", a).getDisplayCountry().compareTo(new Locale("", b).getDisplayCountry());
            }
        });
        String[] names = new String[codes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = new Locale("", codes.get(i)).getDisplayCountry();
        }
        new AlertDialog.Builder(getContext())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setCountryForNameCode(codes.get(which));
                    }
                })
                .show();
    }
}
