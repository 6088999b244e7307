/*
 * Turns client records into three-line list rows. Each record's parameters are parsed before its
 * sizes, labels and visibility are read, and a row mode fixed at construction decides whether
 * labels are prefixed.
 */
package it.nbf.cartevolution;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.nbf.evoapplibrary.ClientRecord;

import java.util.List;

/**
 * Rows of the client list: three texts sized, shown or hidden as each record's row params say.
 * Row mode "02" puts each row's label before its text. The "N" row stands for the next block.
 */
public class ClienteListAdapter extends ArrayAdapter<ClientRecord> {

    private int resource;
    /**
     * Must not be null, because showRow calls equals on it for every row.
     */
    private String rowMode;

    public ClienteListAdapter(Context context, int resource, List<ClientRecord> items, String rowMode) {
        super(context, resource, items);
        this.resource = resource;
        this.rowMode = rowMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        TextView riga01 = (TextView) row.findViewById(R.id.clientelistrow_txtRiga01);
        TextView riga02 = (TextView) row.findViewById(R.id.clientelistrow_txtRiga02);
        TextView riga03 = (TextView) row.findViewById(R.id.clientelistrow_txtRiga03);
        ClientRecord client = getItem(position);
        // Must run before any getter below, since the row type, sizes, labels and visibility flags
        // come from the parsed parameters; it runs again each time the row is redrawn.
        client.parseParams();
        if (client.getRowType().equals("N")) {
            riga01.setText(getContext().getString(R.string.lbl_altri));
            riga01.setTextSize(client.getSize01());
            riga01.setVisibility(View.VISIBLE);
            riga02.setVisibility(View.GONE);
            riga03.setVisibility(View.GONE);
            // Returns before showRow, so the label, size and visibility params of lines two and
            // three are not applied to this row.
            return row;
        }
        showRow(riga01, client.getText01(), client.getLabel01(), client.getSize01(), client.getVisible01());
        showRow(riga02, client.getText02(), client.getLabel02(), client.getSize02(), client.getVisible02());
        showRow(riga03, client.getText03(), client.getLabel03(), client.getSize03(), client.getVisible03());
        return row;
    }

    private void showRow(TextView view, String text, String label, Integer size, Boolean visible) {
        // Example: in mode "02", label "Tel" and text "123" give "Tel: 123"; an empty label or any
        // other mode shows the text alone. The label must not be null.
        view.setText(rowMode.equals("02") && !label.equals("") ? label + ": " + text : text);
        view.setTextSize(size);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
