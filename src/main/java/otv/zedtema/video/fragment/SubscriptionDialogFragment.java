/*
 * Shows a subscription prompt as a dialog with a custom layout. The type argument picks one of two
 * layouts, each with a title, a message, a horizontal gallery of category icons and its own
 * buttons. The package shown is found by mapping the package-type argument to an id and looking it
 * up in the database; an optional price argument can replace its price in the text. Button clicks
 * dismiss the dialog and then call any listener the caller set. While started, the activity is
 * held in portrait and restored on stop.
 */
package otv.zedtema.video.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.ApiImage;
import otv.zedtema.video.db.ormlite.model.Category;
import otv.zedtema.video.db.ormlite.model.TvPackage;
import otv.zedtema.video.network.ApiManager;
import otv.zedtema.video.network.PackageType;
import otv.zedtema.video.network.PicassoImageLoader;

public class SubscriptionDialogFragment extends AppCompatDialogFragment {

    private static final String EXTRA_DIALOG_TYPE = "dialog_type";
    private static final String EXTRA_PACKAGE_TYPE = "package_type";
    private static final String EXTRA_PRICE = "subscription_price";

    /**
     * An Integer so that null means onStart has saved nothing yet; onStop restores only a saved
     * value.
     */
    private Integer previousOrientation;
    private DialogInterface.OnDismissListener dismissListener;
    private View.OnClickListener positiveClickListener;
    private View.OnClickListener negativeClickListener;

    /**
     * dialogType must be 1 or 2, otherwise onCreateDialog throws; a null price leaves the key out
     * of the arguments, which setPositiveButtonText checks with containsKey.
     */
    public static SubscriptionDialogFragment newInstance(int dialogType,
                                                         String packageType,
                                                         String price) {
        SubscriptionDialogFragment fragment = new SubscriptionDialogFragment();
        fragment.setStyle(STYLE_NO_TITLE, 0);

        Bundle args = new Bundle();
        args.putInt(EXTRA_DIALOG_TYPE, dialogType);
        args.putString(EXTRA_PACKAGE_TYPE, packageType);

        if (price != null) {
            args.putString(EXTRA_PRICE, price);
        }

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        Bundle args = getArguments();

        final PackageType packageType = PackageType
                .fromValue(args.getString(EXTRA_PACKAGE_TYPE));

        Context context = getContext();
        OrmliteDatabaseManager databaseManager = OrmliteDatabaseManager.getInstance(context);
        final TvPackage tvPackage = databaseManager
                .getTvPackage(ApiManager.getInstance(context).getPackageId(packageType));

        final int type = args.getInt(EXTRA_DIALOG_TYPE);
        View dialogView;
        // Any type other than 1 or 2 ends dialog creation with UnsupportedOperationException
        // instead of showing an empty dialog.
        switch (type) {
            case 1:
                dialogView = createTypeOneView(tvPackage);
                break;
            case 2:
                dialogView = createTypeTwoView(tvPackage);
                break;
            default:
                throw new UnsupportedOperationException(
                        "Unsupported subscription dialog type: " + type);
        }

        // The buttons are views inside the custom layout that use the platform button ids, not
        // buttons added through the builder, so both layouts must contain them.
        View positiveButton = dialogView.findViewById(android.R.id.button1);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveClicked(v);
            }
        });
        View negativeButton = dialogView.findViewById(android.R.id.button2);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegativeClicked(v);
            }
        });
        builder.setView(dialogView);

        return builder.create();
    }

    private View createTypeOneView(TvPackage tvPackage) {
        View dialogView = inflateLayout(R.layout.dialog_subscribe_type_1);

        setTitle(dialogView, getString(R.string.subscription_dialog_title));

        String price = getArguments().getString(EXTRA_PRICE);
        // A price of "0" counts as no price, so the message falls back to the package's stored
        // price: "0" shows tvPackage.getPrice(), while "4.99" is shown as given.
        if (price != null && price.equals("0")) {
            price = null;
        }

        setMessage(dialogView, price != null
                ? getString(R.string.subscription_dialog_message_1, price)
                : getString(R.string.subscription_dialog_message_1, tvPackage.getPrice()));
        setupCategoryGallery(dialogView);
        // Type one never puts the price on the positive button; it shows the generic continue
        // text.
        setPositiveButtonText(dialogView, false);
        setNegativeButtonText(dialogView);

        return dialogView;
    }

    private View createTypeTwoView(TvPackage tvPackage) {
        View dialogView = inflateLayout(R.layout.dialog_subscribe_type_2);

        setTitle(dialogView, getString(R.string.subscription_dialog_title_2));
        // Type two describes the package instead of quoting a price, and puts the price argument
        // on the positive button when one was given.
        setMessage(dialogView, tvPackage.getDescription());
        setupCategoryGallery(dialogView);
        setPositiveButtonText(dialogView, true);
        setNegativeButtonText(dialogView);

        return dialogView;
    }

    private void setTitle(View dialogView, String title) {
        TextView dialogTitle = (TextView) dialogView.findViewById(android.R.id.title);
        dialogTitle.setText(title);
    }

    private void setMessage(View dialogView, String message) {
        TextView dialogMessage = (TextView) dialogView.findViewById(android.R.id.message);
        dialogMessage.setText(message);
    }

    private View inflateLayout(int res) {
        // Inflating with no parent means the root's layout parameters from XML are not applied;
        // the dialog decides the final size.
        return getActivity().getLayoutInflater().inflate(res, null);
    }

    private void setupCategoryGallery(View dialogView) {
        RecyclerView categoriesList;
        LinearLayoutManager layoutManager;

        layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        categoriesList = (RecyclerView) dialogView.findViewById(android.R.id.list);
        categoriesList.setLayoutManager(layoutManager);

        Context context = getContext();
        List<Category> categories = OrmliteDatabaseManager.getInstance(context).getCategories();
        List<CategoryGalleryItemModel> items = new ArrayList<>(categories.size());

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Items are sized from the shorter screen side, so their size does not change with
        // rotation: on a 1080 by 1920 display each item is 360 pixels high and 540 wide.
        int screenSize = Math.min(size.x, size.y);

        int itemHeight = screenSize / 3;
        int itemWidth = (int) (itemHeight * 1.5f);

        for (Category category : categories) {
            ApiImage icon = category.getIcon();

            // A URL sized for the item is preferred, with the original as fallback. Categories
            // without an icon, or with neither URL, are left out of the gallery.
            if (icon == null) {
                continue;
            }
            String url = icon.getPattern(itemWidth, itemHeight);
            if (url == null) {
                url = icon.getOriginal();
            }
            if (url == null) {
                continue;
            }

            items.add(new CategoryGalleryItemModel(url));
        }

        // The two spacing values become left margins: the first item uses the first-item spacing,
        // and every later item uses the regular spacing.
        categoriesList.setAdapter(new CategoriesGalleryAdapter(context, items,
                itemWidth, itemHeight,
                getResources().getDimensionPixelSize(R.dimen.categories_gallery_spacing),
                getResources().getDimensionPixelSize(R.dimen.categories_gallery_first_item_spacing)));
    }

    private void setNegativeButtonText(View dialogView) {
        TextView button = (TextView) dialogView.findViewById(android.R.id.button2);
        button.setText(android.R.string.cancel);
    }

    private void setPositiveButtonText(View dialogView, boolean appendPrice) {
        Bundle args = getArguments();
        String text;
        // The price is added only when it is asked for and a price argument exists; this checks
        // presence, not the "0" rule used in type one's message, so a "0" price would show on the
        // button.
        if (appendPrice && args.containsKey(EXTRA_PRICE)) {
            text = getString(R.string.subscription_dialog_positive_btn_text_template,
                    args.getString(EXTRA_PRICE));
        } else {
            text = getString(R.string.text_continue);
        }
        TextView button = (TextView) dialogView.findViewById(android.R.id.button1);
        button.setText(text);
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        previousOrientation = getActivity().getRequestedOrientation();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (previousOrientation != null) {
            getActivity().setRequestedOrientation(previousOrientation);
        }
    }

    public void setPositiveClickListener(View.OnClickListener positiveClickListener) {
        this.positiveClickListener = positiveClickListener;
    }

    /**
     * Dismisses before running the listener, so the listener runs with the dialog already closing.
     */
    private void onPositiveClicked(View v) {
        dismiss();
        if (positiveClickListener != null) {
            positiveClickListener.onClick(v);
        }
    }

    private void onNegativeClicked(View v) {
        dismiss();
        if (negativeClickListener != null) {
            negativeClickListener.onClick(v);
        }
    }

    /**
     * Holds the gallery image URL of one category that passed the icon checks.
     */
    private static class CategoryGalleryItemModel {

        private final String imageUrl;

        private CategoryGalleryItemModel(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * Binds the category URLs into fixed-size image cells of the horizontal RecyclerView.
     */
    private static class CategoriesGalleryAdapter
            extends RecyclerView.Adapter<CategoriesGalleryViewHolder> {

        private final int itemWidth;
        private final int itemHeight;
        private final int spacing;
        private final int firstItemSpacing;
        private final LayoutInflater inflater;
        private final Context context;
        private List<CategoryGalleryItemModel> items;

        private CategoriesGalleryAdapter(Context context, List<CategoryGalleryItemModel> items,
                                         int itemWidth,
                                         int itemHeight,
                                         int spacing,
                                         int firstItemSpacing) {
            this.items = items;
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
            this.spacing = spacing;
            this.firstItemSpacing = firstItemSpacing;
            // Rows are inflated with the application context, while image loading uses the context
            // passed in.
            this.inflater = LayoutInflater.from(context.getApplicationContext());
            this.context = context;
        }

        @Override
        public CategoriesGalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(CategoriesGalleryViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public CategoriesGalleryViewHolder createHolder(ViewGroup parent, int viewType) {
            final View rowView = inflater.inflate(
                    R.layout.list_item_categories_gallery, parent, false);

            return new CategoriesGalleryViewHolder(rowView);
        }

        /**
         * Size and margin are set again on every bind, because a recycled holder may have served
         * position 0, whose margin differs.
         */
        public void bindHolder(CategoriesGalleryViewHolder viewHolder,
                               int position) {
            ViewGroup.LayoutParams layoutParams = viewHolder.image.getLayoutParams();

            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;

            // The cast holds only when the image view is the root of the item layout, since
            // inflating with the RecyclerView as parent gives that root RecyclerView.LayoutParams.
            RecyclerView.LayoutParams rvLayoutParams = (RecyclerView.LayoutParams) layoutParams;

            if (position == 0) {
                rvLayoutParams.leftMargin = firstItemSpacing;
            } else {
                rvLayoutParams.leftMargin = spacing;
            }

            viewHolder.image.setLayoutParams(rvLayoutParams);

            // Picasso loads the URL asynchronously, and binding a recycled cell to a new URL
            // replaces that cell's earlier request.
            PicassoImageLoader.getInstance(context)
                    .getPicasso()
                    .load(items.get(position).getImageUrl())
                    .into(viewHolder.image);
        }

        @Override
        public int getItemCount() {
            // Reports zero when the adapter was given no list.
            return items != null ? items.size() : 0;
        }
    }

    private static class CategoriesGalleryViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;

        public CategoriesGalleryViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.categoriesGalleryListItemImageIv);
        }

    }

}
