/*
 * Shows a dialog that explains, in six HTML-formatted strings, which permissions the app will ask
 * for. Its button hands control back to the hosting SplashScreenActivity to request them, then
 * dismisses the dialog. The constructor sets the layout before wiring the views, so the view
 * lookups find inflated widgets.
 */
package com.valnovik.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnovik.R;
import com.valnovik.activity.SplashScreenActivity;

public class PermissionReasonDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept both for string lookup and for the cast back to the hosting activity when the button is
     * pressed.
     */
    private Context context;
    private ImageView imageClose;

    public PermissionReasonDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        setContentView(R.layout.permission_dialog);
        // Passes false, so initView skips the full-screen layout branch and the dialog keeps the
        // window's default size.
        initView(false);

    }

    private void initView(boolean isTablet) {
        // Clears the default window background, so only what the layout itself draws is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (isTablet) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        TextView tvLocation = findViewById(R.id.tvName1);
        // Each string is parsed as HTML, so markup in the resource shows as styled text rather
        // than literal tags.
        tvLocation.setText(Html.fromHtml(context.getString(R.string.location_permission)));

        TextView tvPhoneState = findViewById(R.id.tvName2);
        tvPhoneState.setText(Html.fromHtml(context.getString(R.string.phone_state_permission)));

        TextView tvCall = findViewById(R.id.tvName3);
        tvCall.setText(Html.fromHtml(context.getString(R.string.call_permission)));

        TextView tvContact = findViewById(R.id.tvName4);
        tvContact.setText(Html.fromHtml(context.getString(R.string.contact_permission)));

        TextView tvSms = findViewById(R.id.tvName5);
        tvSms.setText(Html.fromHtml(context.getString(R.string.sms_permission)));

        TextView tvStorage = findViewById(R.id.tvName6);
        tvStorage.setText(Html.fromHtml(context.getString(R.string.storage_permission)));


        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean hasGPS = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean hasNetwork = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                ((SplashScreenActivity)context).requestPermission();
                dismiss();

            }
        });
    }

    private boolean getSelectedPests() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }
}
