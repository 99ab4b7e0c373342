/*
 * A dialog lists program categories as checkable rows under an "all categories" box, where a
 * checked row means the category is shown and an unchecked one means it is excluded. The excluded
 * titles come in through the arguments. On apply, they are sent straight to the target fragment's
 * onActivityResult with request and result codes 0, together with an apply_to_all flag chosen by
 * which button was pressed. When the "all" box is checked, null is sent instead of titles. The all
 * box and the rows are kept opposite: checking the box clears every row, and clearing the last row
 * checks the box.
 */
package otv.zedtema.video.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.FullTvProgramCategory;

public class TvProgramCategoriesFilterFragmentDialog extends AppCompatDialogFragment {

    private CategoriesFilterAdapter adapter;
    private CheckBox allCheckBox;
    private ListView categoryList;


    public TvProgramCategoriesFilterFragmentDialog() {
        // Required empty public constructor
    }

    /**
     * A null or empty array means no category is excluded, and the dialog then opens with the all
     * box checked.
     */
    public static TvProgramCategoriesFilterFragmentDialog newInstance(String[] excludedCategories) {
        TvProgramCategoriesFilterFragmentDialog fragment =
                new TvProgramCategoriesFilterFragmentDialog();

        fragment.setStyle(STYLE_NO_TITLE, 0);

        Bundle args = new Bundle();
        args.putStringArray("excluded_categories", excludedCategories);
        fragment.setArguments(args);

        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_program_categories_filter, container,
                false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        categoryList =
                (ListView) view.findViewById(R.id.programCategoriesFilterDialogLv);
        // The list is filled before the saved checks are applied, because the item positions must
        // exist first.
        populateList();

        allCheckBox =
                (CheckBox) view.findViewById(R.id.programCategoriesFilterAllCategoriesCb);

        bindAllCheckBox();

        String[] categories = getArguments().getStringArray("excluded_categories");
        List<String> excluded = categories != null ? Arrays.asList(categories) : null;

        // "All" is represented by every row being unchecked and the all box checked, because
        // setAllChecked(true) passes false to setItemsChecked.
        if (excluded == null || excluded.size() == 0) {
            setAllChecked(true);
        } else {
            for (int i = 0; i < categoryList.getCount(); i++) {
                FullTvProgramCategory category =
                        (FullTvProgramCategory) categoryList.getItemAtPosition(i);
                // Categories are matched by title, which is also what submitResult sends back.
                boolean isExcluded = excluded.contains(category.getTitle());
                categoryList.setItemChecked(i, !isExcluded);
            }
            allCheckBox.setChecked(false);
        }

        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This keeps the all box in step with the rows: it becomes checked only when no
                // row is left checked.
                int checked = categoryList.getCheckedItemCount();
                allCheckBox.setChecked(checked == 0);
            }
        });

        OnButtonsClickListener onButtonsClickListener = new OnButtonsClickListener();
        view.findViewById(R.id.programCategoriesFilterDialogCancelTv)
                .setOnClickListener(onButtonsClickListener);
        view.findViewById(R.id.programCategoriesFilterDialogApplyTv)
                .setOnClickListener(onButtonsClickListener);
        view.findViewById(R.id.programCategoriesFilterDialogApplyToAllTv)
                .setOnClickListener(onButtonsClickListener);
    }

    private void setAllChecked(boolean allChecked) {
        setItemsChecked(!allChecked);
        allCheckBox.setChecked(allChecked);
    }

    private void populateList() {
        Context context = getContext();
        List<FullTvProgramCategory> list =
                OrmliteDatabaseManager.getInstance(context).getFullTvProgramCategories(new String[0]);
        adapter = new CategoriesFilterAdapter(context,
                list.toArray(new FullTvProgramCategory[list.size()]));
        categoryList.setAdapter(adapter);
    }

    private void bindAllCheckBox() {
        allCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A CheckBox toggles itself before its click listener runs, so isChecked() already
                // shows the new state. Checking the box clears every row, and unchecking it checks
                // every row.
                setItemsChecked(!allCheckBox.isChecked());
            }
        });
    }

    private void setItemsChecked(boolean checked) {
        for (int i = 0; i < categoryList.getCount(); i++) {
            categoryList.setItemChecked(i, checked);
        }
    }

    private class OnButtonsClickListener implements View.OnClickListener {

        @Override public void onClick(View v) {
            switch (v.getId()) {
                case R.id.programCategoriesFilterDialogCancelTv:
                    dismiss();
                    break;
                case R.id.programCategoriesFilterDialogApplyTv:
                    submitResult(false);
                    break;
                case R.id.programCategoriesFilterDialogApplyToAllTv:
                    submitResult(true);
                    break;
                default:
            }
        }
    }

    /**
     * Unchecked rows become the excluded titles, and the array is sized to their count. For
     * example, 5 categories with 2 checked give 3 titles, filled in list order.
     */
    private void submitResult(boolean applyToAll) {
        String[] excludedCategories;
        if (allCheckBox.isChecked()) {
            excludedCategories = null;
        } else {
            excludedCategories = new String[categoryList.getCount() - categoryList.getCheckedItemCount()];

            int i = 0;
            for (int position = 0; position < categoryList.getCount(); position++) {
                if (!categoryList.isItemChecked(position)) {
                    FullTvProgramCategory category = (FullTvProgramCategory) categoryList.getItemAtPosition(position);
                    excludedCategories[i] = category.getTitle();
                    i++;
                }
            }
        }

        Intent result = new Intent();
        result.putExtra("excluded_categories", excludedCategories);
        result.putExtra("apply_to_all", applyToAll);

        // The target is called directly with request code 0 and result code 0. Those are the
        // values TvChannelProgramFragment checks before applying the filter.
        getTargetFragment().onActivityResult(0, 0, result);
        dismiss();
    }

    private static class CategoriesFilterAdapter extends ArrayAdapter<FullTvProgramCategory> {

        private final LayoutInflater inflater;

        public CategoriesFilterAdapter(Context context, FullTvProgramCategory[] categories) {
            super(context, R.layout.list_item_categories_filter, categories);
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * The CheckBox is made non-clickable and non-focusable so that taps reach the ListView's
         * item click. Its checked state is copied from the ListView's own item-checked state for
         * this position.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createItemView(parent);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.checkBox.setText(getCategoryTitle(position));
            viewHolder.checkBox.setChecked(((ListView)parent).isItemChecked(position));
            viewHolder.checkBox.setClickable(false);
            viewHolder.checkBox.setFocusable(false);
            return convertView;
        }

        private View createItemView(ViewGroup parent) {
            View view = inflater.inflate(R.layout.list_item_categories_filter, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.programCategoriesFilterListItemCb);
            view.setTag(viewHolder);
            return view;
        }

        protected String getCategoryTitle(int position) {
            return getItem(position).getTitle();
        }

        private static class ViewHolder {
            public CheckBox checkBox;
        }
    }
}
