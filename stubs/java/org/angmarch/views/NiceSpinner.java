// Stand-in for NiceSpinner (library not served by any registry); a small replacement written from
// this project's callers: a text view showing the selected item with an arrow, opening a list of
// the items on click.
package org.angmarch.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

public class NiceSpinner extends AppCompatTextView {

    public interface OnSpinnerItemSelectedListener {
        void onItemSelected(NiceSpinner parent, View view, int position, long id);
    }

    private final List<Object> items = new ArrayList<>();
    private SpinnerTextFormatter<Object> spinnerTextFormatter = item -> new android.text.SpannableString(String.valueOf(item));
    private SpinnerTextFormatter<Object> selectedTextFormatter = spinnerTextFormatter;
    private OnSpinnerItemSelectedListener onSpinnerItemSelectedListener;
    private int selectedIndex;

    public NiceSpinner(Context context) {
        this(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(v -> showDropDown());
    }

    @SuppressWarnings("unchecked")
    public void setSpinnerTextFormatter(SpinnerTextFormatter<?> formatter) {
        spinnerTextFormatter = (SpinnerTextFormatter<Object>) formatter;
    }

    @SuppressWarnings("unchecked")
    public void setSelectedTextFormatter(SpinnerTextFormatter<?> formatter) {
        selectedTextFormatter = (SpinnerTextFormatter<Object>) formatter;
        showSelected();
    }

    public <T> void attachDataSource(List<T> list) {
        items.clear();
        items.addAll(list);
        selectedIndex = 0;
        showSelected();
    }

    public void setArrowDrawable(int drawableId) {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
        onSpinnerItemSelectedListener = listener;
    }

    public Object getItemAtPosition(int position) {
        return items.get(position);
    }

    private void select(int position) {
        selectedIndex = position;
        showSelected();
    }

    private void showSelected() {
        if (selectedIndex < items.size()) {
            setText(selectedTextFormatter.format(items.get(selectedIndex)));
        } else {
            setText("");
        }
    }

    /**
     * Opens the item list under the spinner (only while it is clickable and has items); a pick
     * selects the item and tells the listener.
     */
    private void showDropDown() {
        if (!isClickable() || items.isEmpty()) {
            return;
        }
        // Every item is listed here, the selected one too, so position indexes items directly,
        // unlike NiceSpinner, whose drop-down leaves out the selected item.
        List<CharSequence> labels = new ArrayList<>();
        for (Object item : items) {
            labels.add(spinnerTextFormatter.format(item));
        }
        ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels));
        popup.setOnItemClickListener((parent, view, position, id) -> {
            select(position);
            popup.dismiss();
            if (onSpinnerItemSelectedListener != null) {
                onSpinnerItemSelectedListener.onItemSelected(this, view, position, id);
            }
        });
        popup.show();
    }
}
