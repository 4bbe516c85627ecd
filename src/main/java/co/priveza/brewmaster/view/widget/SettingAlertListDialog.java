/*
 * Builds a single-choice dialog for one of four settings, chosen by mType. show picks the items,
 * the title and the preselected row, and a tap runs picked and closes the dialog. The temperature
 * unit is stored locally and written straight into the host screen's row. The other three post a
 * ScaleCommandEvent carrying the picked index and store nothing themselves. capacityArray chooses
 * the capacity list from the connected scale's name.
 */
package co.priveza.brewmaster.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.view.settings.ScaleSettingActivity;
import co.priveza.communications.scalecommand.ScaleCommandEvent;
import co.priveza.communications.scalecommand.ScaleCommandType;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * A single-choice list for one setting. Type 1: temperature unit (stored in SettingPreference);
 * 2: auto-off time, 3: capacity, 4: weight unit - these send the picked index to the scale, and
 * the scale's report updates the screen.
 */
public class SettingAlertListDialog {
    public static final int TYPE_TEMPERATURE_UNIT = 1;
    public static final int TYPE_AUTO_OFF_TIME = 2;
    public static final int TYPE_CAPACITY = 3;
    public static final int TYPE_WEIGHT_UNIT = 4;

    /**
     * For the temperature type this must be an Activity, because picked casts it to one to find
     * the row. Only a ScaleSettingActivity gets a scale-specific capacity list.
     */
    private final Context mContext;
    private final int mType;

    public SettingAlertListDialog(Context context, int type) {
        mContext = context;
        mType = type;
    }

    public void show() {
        final SettingPreference setting = new SettingPreference(mContext);
        final String[] items;
        int title;
        // A value of -1 preselects no row, which is what auto-off time and capacity keep.
        int checked = -1;
        switch (mType) {
            case TYPE_TEMPERATURE_UNIT:
                items = mContext.getResources().getStringArray(R.array.setting_temperature_unit_array);
                title = R.string.setting_dialog_title_temperature_unit;
                // The stored unit is matched as a string; if it is not in the array, indexOf gives
                // -1 and no row is checked.
                checked = Arrays.asList(items).indexOf(setting.getTemperature());
                break;
            case TYPE_AUTO_OFF_TIME:
                items = mContext.getResources().getStringArray(R.array.scale_setting_autotimer_array);
                title = R.string.setting_dialog_title_auto_off_time;
                break;
            case TYPE_CAPACITY:
                items = mContext.getResources().getStringArray(capacityArray());
                title = R.string.setting_dialog_title_capacity;
                break;
            case TYPE_WEIGHT_UNIT:
                items = mContext.getResources().getStringArray(R.array.scale_setting_unit_array);
                title = R.string.setting_dialog_title_weight_unit;
                // The stored weight unit is used directly as the row index.
                checked = setting.getWeightUnit();
                break;
            default:
                // An unknown type shows no dialog.
                return;
        }
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The array is captured as final, so picked sees exactly the strings that
                        // were shown.
                        picked(setting, items, which);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The same choice by scale name as ScaleSettingActivity.setUpperLimit.
     */
    private int capacityArray() {
        // Any other context has no name and gets the default list. For example, a name starting
        // "CINCO" or "ACAIAC" gets the cinco list, and one starting "PEARLS" gets the pearls list.
        String name = mContext instanceof ScaleSettingActivity ? ((ScaleSettingActivity) mContext).mConnectedLeDeviceName : null;
        if (name != null && (name.startsWith("CINCO") || name.startsWith("ACAIAC"))) {
            return R.array.cinco_scale_setting_upperlimit_array;
        } else if (name != null && name.startsWith("PEARLS")) {
            return R.array.pearls_setting_upperlimit_array;
        }
        return R.array.scale_setting_upperlimit_array;
    }

    private void picked(SettingPreference setting, String[] items, int which) {
        EventBus bus = EventBus.getDefault();
        switch (mType) {
            case TYPE_TEMPERATURE_UNIT:
                // The display string itself is stored, in the same form that show matches with
                // indexOf.
                setting.setTemperature(items[which]);
                // The Settings page's row shows the picked unit at once.
                ((TextView) ((Activity) mContext).findViewById(R.id.setting_item_text_temperature_unit)).setText(items[which]);
                break;
            case TYPE_AUTO_OFF_TIME:
                // The index goes out as the command's one payload byte in
                // ScaleProtocol.encodeCommand.
                bus.post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_AUTO_OFF_TIME.ordinal(), which));
                break;
            case TYPE_CAPACITY:
                bus.post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_CAPACITY.ordinal(), which));
                break;
            case TYPE_WEIGHT_UNIT:
                // Nothing is stored here; the new unit is expected back from the scale.
                bus.post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_CHANGE_UNIT.ordinal(), which));
                break;
        }
    }
}
