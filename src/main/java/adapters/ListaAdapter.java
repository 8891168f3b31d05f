package adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one line of text for each object of its list; getItemAtPosition gives back the object.
 */
public abstract class ListaAdapter<T> extends BaseAdapter {
    /**
     * Starts empty, so getCount is 0 until setData is called.
     */
    private List<T> dados = new ArrayList<>();

    /** Takes a RealmResults or a plain List; the list is copied, so later edits of it need another call. */
    public void setData(List<T> dados) {
        this.dados = new ArrayList<>(dados);
        notifyDataSetChanged();
    }

    protected abstract String texto(T objeto);

    @Override
    public int getCount() {
        return dados.size();
    }

    @Override
    public T getItem(int position) {
        return dados.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when setData brings a different order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a recycled TextView is reused; any other recycled view is replaced by a new row.
        TextView linha = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        // Padding is in pixels and the text size in sp.
        linha.setPadding(24, 24, 24, 24);
        linha.setTextSize(18);
        linha.setText(texto(getItem(position)));
        return linha;
    }
}
