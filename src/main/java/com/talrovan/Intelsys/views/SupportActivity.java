/*
 * Shows the support company and phone number once the client config arrives, and lets a tap on the
 * number open the dialer. getFlavorSupportInfo reports support as disabled for every flavor except
 * demtech. The config subscription is tied to this activity's lifecycle and delivers on the main
 * thread, where the views are set. A load error shows a short generic toast.
 */
package com.talrovan.Intelsys.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovan.Intelsys.ClientConfig;
import com.talrovan.Intelsys.R;
import com.trello.rxlifecycle2.android.lifecycle.kotlin.RxlifecycleKt;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Shows the support contact from the client config; tapping the phone number opens the dialer.
 */
public class SupportActivity extends AppCompatActivity {

    public static class FlavorSupportInfo {
        public final boolean enabled;

        FlavorSupportInfo(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Only the demtech flavor offers support.
     */
    public static FlavorSupportInfo getFlavorSupportInfo(String flavor) {
        // Calling equals on the literal keeps a null flavor at false instead of throwing.
        return new FlavorSupportInfo("demtech".equals(flavor));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        TextView company = findViewById(R.id.support_company_name);
        TextView phone = findViewById(R.id.support_phone);
        // Each config emission rewrites both texts. bindToLifecycle ends the subscription at the
        // matching lifecycle event, which is onDestroy for a subscription made in onCreate.
        RxlifecycleKt.bindToLifecycle(ClientConfig.INSTANCE.getConfig().observeOn(AndroidSchedulers.mainThread()), this)
                .subscribe(config -> {
                    company.setText(config.getCompany_name());
                    phone.setText(config.getPhone());
                    // A listener is attached only when the config has a phone number.
                    if (config.getPhone() != null) {
                        phone.setOnClickListener(v -> startActivity(
                                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + config.getPhone()))));
                    }
                }, e -> Toast.makeText(this, R.string.common_error_unknown, Toast.LENGTH_SHORT).show());
    }
}
