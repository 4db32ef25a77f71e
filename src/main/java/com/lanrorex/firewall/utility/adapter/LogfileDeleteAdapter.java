package com.lanrorex.firewall.utility.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanrorex.firewall.R;

/**
 * The choices of the Logs screen's "delete by range" dialog (CustomDialog.setAdapter). Each row
 * shows its item's label.
 */
public class LogfileDeleteAdapter extends BaseAdapter implements ListAdapter {

    private final Context context;
    private final Item[] items;

    public LogfileDeleteAdapter(Context context, Item[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Item getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.dialog_custom_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.dialogCustomItem))
                .setText(items[position].getLabel());
        return convertView;
    }

    /**
     * A label and a day count. The Logs screen deletes the logs from before the start of the day
     * that many days before today (0: older than today, 2: older than 3 days, 6: older than 7
     * days); -1 deletes every log.
     */
    public static class Item {
        private final String label;
        private final int days;

        public Item(String label, int days) {
            this.label = label;
            this.days = days;
        }

        public String getLabel() {
            return label;
        }

        public int getDays() {
            return days;
        }
    }
}
