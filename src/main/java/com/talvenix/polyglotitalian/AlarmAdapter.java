/*
 * Fills a list of seven alarm rows from Alarm.AlarmSettings. Each row shows an icon, a title from
 * the lessons string array, the alarm time and an on/off switch. Flipping a switch stores the new
 * state and redraws the list, then schedules or cancels the alarm whose id is the row position
 * plus one.
 */
package com.talvenix.polyglotitalian;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import util.DrawableUtils;
import util.ThemeHelper;

class AlarmAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        // The row count is fixed at seven, and getView indexes the lessons array by position, so
        // that array needs at least seven entries.
        return 7;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Pads each part to two digits with a leading zero: hour 9 and minute 5 give "09:05", while
     * hour 14 and minute 30 give "14:30".
     */
    private String formatTime(int hour, int minute) {
        StringBuilder sb = new StringBuilder();
        if (hour < 10) {
            sb.append('0');
        }
        sb.append(hour);
        sb.append(':');
        if (minute < 10) {
            sb.append('0');
        }
        sb.append(minute);
        return sb.toString();
    }

    /**
     * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        ImageView icon;
        SwitchCompat toggleSwitch;
        TextView titleText, timeText;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        Context context = parent.getContext();
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.alarm_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.icon = view.findViewById(R.id.icon);
            holder.titleText = view.findViewById(R.id.title);
            holder.timeText = view.findViewById(R.id.time);
            holder.toggleSwitch = view.findViewById(R.id.switcher);
            view.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        boolean enabled = Alarm.AlarmSettings.isEnabled(position);
        int colorPrimary = ThemeHelper.getAttrColor(context, R.attr.colorPrimary);
        int colorPrimaryDisabled = ThemeHelper.getAttrColor(context, R.attr.colorPrimary);
        int colorTextSecondary = ThemeHelper.getAttrColor(context, android.R.attr.textColorSecondary);
        // Dim the colors of disabled alarms
        if (!enabled) {
            // ANDing keeps the RGB bytes and caps the alpha byte at 0x33, so an opaque 0xFF6200EE
            // becomes 0x336200EE.
            colorPrimary &= 0x33FFFFFF;
            colorPrimaryDisabled &= 0x33FFFFFF;
            colorTextSecondary &= 0x33FFFFFF;
        }

        holder.icon.setImageDrawable(DrawableUtils.getTintedDrawable(context, enabled ? R.drawable.ic_check : R.drawable.ic_remove, colorPrimary));
        holder.titleText.setText(context.getResources().getStringArray(R.array.lessons)[position]);
        holder.titleText.setTextColor(colorPrimaryDisabled);
        int[] time = Alarm.AlarmSettings.getTime(position);
        holder.timeText.setText(formatTime(time[0], time[1]));
        holder.timeText.setTextColor(colorTextSecondary);
        // The listener is cleared first so that setChecked does not fire a listener the recycled
        // row kept from its previous position, which would schedule or cancel the wrong alarm.
        holder.toggleSwitch.setOnCheckedChangeListener(null);
        holder.toggleSwitch.setChecked(Alarm.AlarmSettings.isEnabled(position));
        holder.toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The time is read before the state changes, and notifyDataSetChanged redraws
                // every row so the icon and colors follow the new state.
                int[] time = Alarm.AlarmSettings.getTime(position);
                Alarm.AlarmSettings.setEnabled(position, isChecked);
                notifyDataSetChanged();
                if (Alarm.AlarmSettings.isEnabled(position)) {
                    // Alarm ids start at one: position 0 maps to alarm 1 and position 6 to alarm
                    // 7.
                    Alarm.scheduleAlarm(Program.getContext(), position + 1, time[0], time[1]);
                } else {
                    Alarm.cancelAlarm(Program.getContext(), position + 1);
                }
            }
        });

        return view;
    }
}
