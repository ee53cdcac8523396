package no.melnebex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import no.melnebex.hseq.lakeside.R;

/**
 * Full-screen editor for a long text field. Extras "title" and "value"; Done returns RESULT_OK
 * with the edited "value", Back returns without a result.
 */
public class LargeTextActivity extends BaseHSEQActivity {

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_large_text);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String value = intent.getStringExtra("value");
        ((TextView) findViewById(R.id.formName)).setText(title != null ? title : "");

        editText = (EditText) findViewById(R.id.editTextLarge);
        if (value != null) {
            editText.setText(value);
            editText.setSelection(value.length());
        }
        editText.requestFocus();

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("value", editText.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
