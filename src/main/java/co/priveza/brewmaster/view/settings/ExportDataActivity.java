package co.priveza.brewmaster.view.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.model.DataProvider;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.model.entity.BrewPrint;
import co.priveza.brewmaster.utils.Utils;
import co.priveza.brewmaster.view.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

/**
 * Writes the logged-in account's brew prints to a CSV file in the app's files folder (exposed by
 * the FileProvider) and offers it to a share intent.
 */
public class ExportDataActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ExportDataActivity";

    public static final String EXPORT_FILE_NAME = "brewprints.csv";

    private TextView mStatus;

    public static final void goExport(Activity act) {
        Intent intent = new Intent(act, ExportDataActivity.class);
        act.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_export_data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpToolbar();

        ((TextView) findViewById(R.id.title)).setText(R.string.settings_export_title);

        mStatus = (TextView) findViewById(R.id.export_status);
        findViewById(R.id.export_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.export_button) {
            export();
        }
    }

    private void export() {
        List<BrewPrint> prints = DataProvider.getInstance().getBrewPrints(new AccountPreference(this).getUserId());
        // With no prints nothing is written and nothing is shared.
        if (prints.isEmpty()) {
            mStatus.setText(R.string.settings_export_none);
            return;
        }

        File file = new File(getFilesDir(), EXPORT_FILE_NAME);
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(toCsv(prints, new SettingPreference(this)));
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "Error while writing " + file, e);
            mStatus.setText(R.string.settings_export_failed);
            return;
        }
        mStatus.setText(getString(R.string.settings_export_done, prints.size()));

        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.settings_export_title)));
    }

    /**
     * A header row, then one row per print. Weights are in grams, the total time is "mm:ss" and
     * the temperature is in the unit picked in the settings. A missing text, date or number (0)
     * gives an empty cell; so does the ratio when the bean weight is missing.
     */
    static String toCsv(List<BrewPrint> prints, SettingPreference setting) {
        boolean celsius = setting.isTemperatureUnitCelsius();
        StringBuilder sb = new StringBuilder();
        sb.append(row("Date", "Name", "Bean", "Bean weight (g)", "Final weight (g)", "Total time",
                "Ratio", "Grind", "Temperature (" + setting.getTemperature() + ")", "Notes"));
        for (BrewPrint bp : prints) {
            double temp = celsius ? bp.getTemp() : Utils.celsius2Fahrenheit(bp.getTemp());
            sb.append(row(
                    bp.getBrewedAt() == null ? "" : Utils.formatBrewPrintDate(bp.getBrewedAt()),
                    bp.getName(),
                    bp.getBean(),
                    number(bp.getBeanWeight()),
                    number(bp.getFinalWeight()),
                    bp.getTotalTime() == 0 ? "" : Utils.timeTextWith(bp.getTotalTime()),
                    bp.getBeanWeight() == 0 ? "" : bp.getRatio(),
                    bp.getGrind(),
                    bp.getTemp() == 0 ? "" : number(temp),
                    bp.getNote()));
        }
        return sb.toString();
    }

    private static String number(double value) {
        return value == 0 ? "" : String.format(Locale.US, "%.1f", value);
    }

    /**
     * Joins the cells with commas and ends the row with CRLF. A cell holding a comma, quote or
     * line break is quoted, with its quotes doubled; null is an empty cell.
     */
    private static String row(String... cells) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            String cell = cells[i] == null ? "" : cells[i];
            if (cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r")) {
                cell = "\"" + cell.replace("\"", "\"\"") + "\"";
            }
            sb.append(cell);
        }
        return sb.append("\r\n").toString();
    }
}
