package com.melnetor.inteliscope;

import android.os.Bundle;
import android.view.View;

/**
 * Shows the app's FAQ text (R.string.faq_text). The close button or back closes it.
 */
public class FAQActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        findViewById(R.id.btn_faq_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
