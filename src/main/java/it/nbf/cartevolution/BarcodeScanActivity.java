package it.nbf.cartevolution;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Stand-in for the camera barcode scanner, a device this build has no driver for: the code is
 * typed and comes back as SCAN_RESULT, as a scan would.
 */
public class BarcodeScanActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcodescan_layout);
        ((TextView) findViewById(R.id.barcodescan_txtTestata)).setText(getIntent().getStringExtra("INFOTESTATA"));
        ((TextView) findViewById(R.id.barcodescan_txtInfo)).setText(getIntent().getStringExtra("INFOAGG"));
        final EditText codeText = (EditText) findViewById(R.id.barcodescan_txtCodice);

        findViewById(R.id.barcodescan_btnOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", codeText.getText().toString().trim()));
                finish();
            }
        });
        findViewById(R.id.barcodescan_btnAnnulla).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
