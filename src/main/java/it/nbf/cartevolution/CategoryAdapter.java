/*
 * Adapts a list of category items to list rows, filling each row's code and description texts from
 * the item at that position.
 */
package it.nbf.cartevolution;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.nbf.evoapplibrary.CategoryItem;

import java.util.List;

//righe della lista categorie: codice e descrizione
public class CategoryAdapter extends ArrayAdapter<CategoryItem> {

    private int resource;

    public CategoryAdapter(Context context, int resource, List<CategoryItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one, and otherwise inflates the layout given
        // at construction; the new row is not attached to the parent, because the list attaches it
        // itself.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        CategoryItem item = getItem(position);
        ((TextView) row.findViewById(R.id.categorialistrow_txtCodice)).setText(item.getCode());
        ((TextView) row.findViewById(R.id.categorialistrow_txtDescr)).setText(item.getDescription());
        return row;
    }
}
