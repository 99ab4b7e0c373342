/*
 * Shows a dialog with the details of one TV program, read from the local database by its id:
 * title, channel logo and name, category, air time, full description, a horizontal gallery of
 * preview images, and a positive button and a close button. newInstance stores the id and optional
 * button text and icon resource ids in the arguments. onCreateDialog inflates the layout, and
 * bindViews reads those arguments and fills every view. The confirm button sends the program id
 * back to the target fragment through onActivityResult. While the dialog is started it forces
 * portrait orientation, keeping the previous requested orientation in lockedOrientation; that
 * value survives recreation through saved state and is put back on stop.
 */
package otv.zedtema.video.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;

import java.util.ArrayList;
import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.FullTvProgram;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.network.PicassoImageLoader;
import otv.zedtema.video.util.HardcodeUtils;
import otv.zedtema.video.util.OtvStringFormatUtils;
import otv.zedtema.video.util.TimeFormatUtils;

/**
 * Диалог с информацией о программе ТВ
 */
public class TvProgramInformationDialogFragment extends AppCompatDialogFragment {

    /**
     * The activity's requested orientation from before onStart forced portrait. It stays null when
     * the activity already requested portrait, so onStop then has nothing to put back.
     */
    private Integer lockedOrientation;

    /**
     * Called after the fragment's own dismissal handling; while it is null nothing is forwarded.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Assigned in bindViews and kept so onDestroyView can detach the adapter.
     */
    private RecyclerView previewsGallery;

    /**
     * Default variant: the positive button shows the remind text with an alarm icon.
     */
    public static TvProgramInformationDialogFragment newInstance(long programId) {
        return newInstance(programId,
                R.string.remind,
                R.drawable.ic_alarm_white_24dp);
    }

    /**
     * A null text or icon id leaves its key out of the arguments. getIntOrNull then reads it back
     * as null, and bindButtons hides that element of the positive button.
     */
    public static TvProgramInformationDialogFragment newInstance(long programId,
                                                                 Integer positiveButtonTextResId,
                                                                 Integer positiveButtonIconResId) {
        TvProgramInformationDialogFragment fragment = new TvProgramInformationDialogFragment();
        fragment.setStyle(STYLE_NO_TITLE, 0);

        Bundle args = new Bundle();
        args.putLong("programId", programId);
        if (positiveButtonTextResId != null)
            args.putInt("positive_button_text", positiveButtonTextResId);
        if (positiveButtonIconResId != null)
            args.putInt("positive_button_icon", positiveButtonIconResId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The two buttons are views inside the custom layout with the framework ids button1 and
        // button2, not AlertDialog's own buttons, so their clicks are wired here by hand.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View layout = inflateLayout(R.layout.dialog_program_information);
        bindViews(layout);
        layout.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfirmClick(view);
            }
        });
        layout.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClick(view);
            }
        });
        builder.setView(layout);
        // Runs on recreation so that lockedOrientation from the previous instance is known before
        // onStop needs it.
        restoreState(savedInstanceState);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter before dropping the reference lets the RecyclerView release its
        // item views and the adapter.
        previewsGallery.setAdapter(null);
        previewsGallery = null;
        super.onDestroyView();
    }

    private void bindViews(View layout) {
        Bundle args = getArguments();
        long programId = args.getLong("programId");

        // Sends an analytics level-start event tagged with the program id each time the dialog's
        // views are built.
        logLevelStart(programId);

        FullTvProgram program = OrmliteDatabaseManager.getInstance(getContext()).getFullTvProgram(programId);
        bindTitle(layout, program.getTitle());
        // Looks up the stored channel row by the remote id of the program's channel; this row
        // supplies the logo and display name.
        TvChannel channel = OrmliteDatabaseManager.getInstance(getContext()).getChannelByRemoteId(program.getTvChannel().getRemoteId());
        bindChannelLogo(layout, channel);
        bindChannelName(layout, channel);
        bindCategory(layout, program);
        bindProgramTime(layout, program);
        bindDescription(layout, program);
        // Must be assigned before setupGallery, which configures this field.
        previewsGallery = (RecyclerView) layout.findViewById(android.R.id.list);
        setupGallery(program);
        bindButtons(layout, program, getIntOrNull(args, "positive_button_text"), getIntOrNull(args, "positive_button_icon"));
        bindCloseButton(layout);
    }

    private void logLevelStart(long programId) {
        LevelStartEvent levelStartEvent = new LevelStartEvent();
        levelStartEvent.putLevelName("Tv program information dialog");
        levelStartEvent.putCustomAttribute("Program id: ", String.valueOf(programId));
        Answers.getInstance().logLevelStart(levelStartEvent);
    }

    @Nullable
    private Integer getIntOrNull(Bundle args, String key) {
        // containsKey is needed because getInt returns 0 for a missing key, which could not be
        // told apart from a stored value.
        return args.containsKey(key) ? args.getInt(key) : null;
    }

    private View inflateLayout(int layoutResource) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog builder supplies the container through
        // setView.
        return layoutInflater.inflate(layoutResource, null);
    }

    private void bindTitle(View layout, String title) {
        ((TextView) layout.findViewById(android.R.id.title)).setText(title);
    }

    private void bindChannelLogo(View layout, TvChannel channel) {
        ImageView iconIv = (ImageView) layout.findViewById(android.R.id.icon);
        String logoUrl = channel.getLogoUrl();
        // With no logo URL the default icon is set directly. Otherwise the same default icon
        // resource is passed to the loader together with the URL.
        if (logoUrl != null) {
            PicassoImageLoader.getInstance(getContext()).loadImage(logoUrl, iconIv, null, HardcodeUtils.getDefaultIconResId());
        } else {
            iconIv.setImageResource(HardcodeUtils.getDefaultIconResId());
        }
    }

    private void bindChannelName(View layout, TvChannel channel) {
        ((TextView) layout.findViewById(R.id.programInformationFragmentChannelNameTv)).setText(OtvStringFormatUtils.getDisplayName(channel));
    }

    private void bindCategory(View layout, FullTvProgram program) {
        ((TextView) layout.findViewById(R.id.programInformationFragmentCategoryTv)).setText(program.getCategory().getTitle());
    }

    private void bindProgramTime(View layout, FullTvProgram program) {
        String programTime = TimeFormatUtils.getInstance(getContext()).formatProgramTime(program);
        ((TextView) layout.findViewById(R.id.programInformationFragmentProgramTimeTv)).setText(programTime);
    }

    private void bindDescription(View layout, FullTvProgram program) {
        ((TextView) layout.findViewById(R.id.programInformationFragmentProgramDescriptionTv)).setText(program.getFullDescription());
    }

    private void setupGallery(FullTvProgram program) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        previewsGallery.setLayoutManager(layoutManager);

        Context context = getContext();

        // Each URL in the program's icon list becomes one gallery item, so an empty list gives an
        // empty gallery.
        ArrayList<String> iconUrls = program.getIcon();
        List<PreviewsGalleryItemModel> items = new ArrayList<>(iconUrls.size());


        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        TypedValue value = new TypedValue();
        // The dimension resource is read as a raw float: the ratio of item height to the shorter
        // screen side.
        getResources().getValue(R.dimen.program_information_dialog_gallery_height_screen_width_prop, value, true);
        float heightRatio = value.getFloat();

        // Using the shorter side gives the same item size in portrait and landscape. Example:
        // ratio 0.3 on a 1080×1920 screen gives min 1080, height (int) 324.0 = 324, and width
        // (int) 486.0 = 486, a 3:2 shape.
        int screenMinSize = Math.min(size.x, size.y);
        int itemHeight = (int) (heightRatio * screenMinSize);
        int itemWidth = (int) (1.5f * itemHeight);

        for (String url : iconUrls) {
            items.add(new PreviewsGalleryItemModel(url));
        }
        // The two spacings become each item's left margin: the first for position 0, the other for
        // all later items.
        PreviewsGalleryAdapter adapter = new PreviewsGalleryAdapter(context, items, itemWidth,
                itemHeight,
                getResources().getDimensionPixelSize(R.dimen.previews_gallery_spacing),
                getResources().getDimensionPixelSize(R.dimen.previews_gallery_first_item_spacing));
        previewsGallery.setAdapter(adapter);

    }

    private void bindButtons(View layout, FullTvProgram program, @Nullable Integer positiveButtonTextResId, @Nullable Integer positiveButtonIconResId) {
        // A program whose stop time is at or before the current epoch milliseconds counts as
        // ended. The confirm button is then hidden and the "ended" indicator shown instead, so a
        // finished program cannot be confirmed.
        boolean isEnded = program.getStopTime() <= System.currentTimeMillis();
        View okView = layout.findViewById(android.R.id.button1);
        View endedView = layout.findViewById(R.id.programInformationFragmentProgramEndedIndicatorTv);
        okView.setVisibility(isEnded ? View.GONE : View.VISIBLE);
        endedView.setVisibility(isEnded ? View.VISIBLE : View.GONE);

        TextView positiveTextTv = (TextView) layout.findViewById(R.id.programInformationDialogPositiveTextTv);
        // The label and icon of the positive button are shown or hidden independently, depending
        // on which resource ids were given.
        positiveTextTv.setVisibility(positiveButtonTextResId == null ? View.GONE : View.VISIBLE);
        if (positiveButtonTextResId != null) {
            positiveTextTv.setText(positiveButtonTextResId);
        }
        ImageView positiveButtonIconIv = (ImageView) layout.findViewById(R.id.programInformationDialogPositiveButtonIconIv);
        positiveButtonIconIv.setVisibility(positiveButtonIconResId == null ? View.GONE : View.VISIBLE);
        if (positiveButtonIconResId != null)
            positiveButtonIconIv.setImageResource(positiveButtonIconResId);
    }

    private void bindCloseButton(View layout) {
        ((TextView) layout.findViewById(android.R.id.button2)).setText(R.string.close);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The external listener runs only after the base class has finished its dismissal work.
        super.onDismiss(dialogInterface);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialogInterface);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a non-portrait request is recorded and replaced, so lockedOrientation keeps the
        // value from before the first lock.
        int currentOrientation = getActivity().getRequestedOrientation();
        if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            lockedOrientation = currentOrientation;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Activity activity = getActivity();
        // During a configuration change the portrait lock is kept, and lockedOrientation travels
        // in saved state to the new instance. The old orientation comes back only when the dialog
        // really stops.
        if (!activity.isChangingConfigurations() && lockedOrientation != null) {
            activity.setRequestedOrientation(lockedOrientation);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lockedOrientation != null) {
            // Saved only when a lock was applied, which matches the containsKey check in
            // restoreState.
            outState.putInt("orientation", lockedOrientation);
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("orientation")) {
            lockedOrientation = savedInstanceState.getInt("orientation");
        }
    }

    private void onConfirmClick(View button) {
        // Dismisses first, then calls onActivityResult on the target fragment with request code 1,
        // result code 0 and the program id extra. The caller must have set a target fragment.
        dismiss();
        Bundle args = getArguments();
        Intent data = new Intent();
        data.putExtra("programId", args.getLong("programId"));
        getTargetFragment().onActivityResult(1, 0, data);
    }

    private void onCloseClick(View button) {
        dismiss();
    }

    /**
     * Sizes every item view to the fixed width and height computed in setupGallery and loads one
     * preview URL into it.
     */
    private static class PreviewsGalleryAdapter extends RecyclerView.Adapter {

        private final Context context;
        private final LayoutInflater inflater;
        private final int itemWidth;
        private final int itemHeight;
        private final int spacing;
        private final int firstItemSpacing;
        private List<PreviewsGalleryItemModel> items;

        private PreviewsGalleryAdapter(Context context, List<PreviewsGalleryItemModel> items, int itemWidth, int itemHeight, int spacing, int firstItemSpacing) {
            this.items = items;
            this.itemWidth=itemWidth;
            this.itemHeight = itemHeight;
            this.spacing = spacing;
            this.firstItemSpacing = firstItemSpacing;
            this.inflater = LayoutInflater.from(context.getApplicationContext());
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((CategoriesGalleryViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            return items != null ? items.size() : 0;
        }

        public CategoriesGalleryViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_categories_gallery, parent, false);
            return new CategoriesGalleryViewHolder(view);
        }

        public void bindItemViewHolder(CategoriesGalleryViewHolder holder, int position) {
            // This cast holds only when the image view is the root of the item layout; its params
            // then come from the RecyclerView because inflation used the parent.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.imageView.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            layoutParams.leftMargin = position == 0 ? firstItemSpacing : spacing;
            holder.imageView.setLayoutParams(layoutParams);


            String url = items.get(position).getUrl();
            PicassoImageLoader.getInstance(context).loadImage(url, holder.imageView);
        }
    }

    /**
     * Caches the image view of each inflated gallery item so binding skips findViewById.
     */
    private static class CategoriesGalleryViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;

        public CategoriesGalleryViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.categoriesGalleryListItemImageIv);
        }
    }

    /**
     * Immutable wrapper around a single preview image URL.
     */
    private static class PreviewsGalleryItemModel {
        private final String url;

        private PreviewsGalleryItemModel(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
