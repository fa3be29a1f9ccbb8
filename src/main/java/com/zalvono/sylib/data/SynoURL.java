package com.zalvono.sylib.data;

import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.Locale;

/**
 * Server addresses as the user types them.
 */
public class SynoURL {
    private static final String HTTPS = "https://";
    private static final String HTTP = "http://";

    /**
     * When the address field is left: a typed scheme moves into the HTTPS switch, and the field keeps
     * the address without scheme, spaces or trailing "/" ("https://nas:5001/" gives "nas:5001", HTTPS on).
     */
    public static void handleAddressUnfocus(EditText addressEditText, CompoundButton httpsSwitch) {
        String address = addressEditText.getText().toString().trim();
        String lower = address.toLowerCase(Locale.ROOT);
        if (lower.startsWith(HTTPS)) {
            httpsSwitch.setChecked(true);
            address = address.substring(HTTPS.length());
        } else if (lower.startsWith(HTTP)) {
            httpsSwitch.setChecked(false);
            address = address.substring(HTTP.length());
        }
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        if (!address.equals(addressEditText.getText().toString())) {
            addressEditText.setText(address);
        }
    }
}
