package co.priveza.brewmaster.view.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.view.BaseActivity;

/**
 * A text field and Send. Send hands the typed text to an email app, addressed to the feedback
 * address from the string settings, and closes this screen.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText mText;

    public static final void goFeedback(Activity act) {
        Intent intent = new Intent(act, FeedbackActivity.class);
        act.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpToolbar();

        ((TextView) findViewById(R.id.title)).setText(R.string.settings_feedback_title);

        mText = (EditText) findViewById(R.id.feedback_text);
        findViewById(R.id.feedback_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.feedback_send) {
            String text = mText.getText().toString().trim();
            // An empty or blank text is refused and the screen stays open.
            if (TextUtils.isEmpty(text)) {
                showMsgShort(getString(R.string.settings_feedback_empty));
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + getString(R.string.settings_feedback_email)));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_feedback_subject));
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            finish();
        }
    }
}
