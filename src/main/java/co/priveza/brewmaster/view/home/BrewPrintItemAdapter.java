/*
 * Feeds a RecyclerView of brew prints in one of two modes fixed at construction: a home list of
 * prints followed by one extra tile for starting a new print, or a replication list that holds
 * only print rows. setBrewPrints supplies the data, and getItemCount and getItemViewType map each
 * position onto that list or onto the tile. onCreateViewHolder then inflates a layout per type,
 * and onBindViewHolder fills in the text, converts weights to the chosen unit and loads a
 * thumbnail. The thumbnail comes from a local photo file; when that file is missing, a background
 * thread downloads the first photo URL into it and reloads it on the UI thread if the row still
 * shows the same print. Taps and swipe-deletes go to RecyclerViewClickListener with the print at
 * the tapped position.
 */
package co.priveza.brewmaster.view.home;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.brewmaster.Brewmaster;
import co.priveza.brewmaster.R;
import co.priveza.brewmaster.controller.AUser;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.model.entity.BrewPrint;
import co.priveza.brewmaster.utils.PictureHelper;
import co.priveza.brewmaster.utils.Utils;
import co.priveza.brewmaster.view.CreateBrewPrintActivity;
import co.priveza.communications.scaleService.ScaleCommunicationService;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * Holds the print list and display settings read from preferences; the view holders are inner
 * classes, so their click handlers read mBrewPrints and mItemListener directly.
 */
public class BrewPrintItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity mActivity;
    private List<BrewPrint> mBrewPrints;
    private RecyclerViewClickListener mItemListener;
    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder: a print row in
     * the home list, the trailing new-print tile, and a row in a replication list.
     */
    private final int HISTORY_DATA = 0;
    private final int NEW_DATA = 1;
    private final int REPLICATION_DATA = 2;

    /**
     * Drawable shown while a thumbnail loads or when a print has no usable photo; the constructor
     * and setIsReplicationThumb keep it in step with mIsReplicationThumb.
     */
    private int mThumbnailResId;
    private boolean mIsReplicationThumb;
    private boolean mIsMaster;
    /**
     * Fixed at construction; when true, every position is a replication row and no new-print tile
     * is appended.
     */
    private boolean mIsReplicationList;
    /**
     * Weight unit read once from SettingPreference; 0 shows grams, and any other value shows
     * ounces.
     */
    private int mUnitType = 0;

    /**
     * Compared with each replication print's user id to decide whether an owner label is needed.
     */
    private String currentUserId;

    /**
     * Callbacks to the hosting screen; both receive the clicked view and the print at the row's
     * position.
     */
    public interface RecyclerViewClickListener {
        void recyclerViewListClicked(View v, BrewPrint brewPrint);
        void recyclerViewDeleteClicked(View v, BrewPrint brewPrint);
    }

    /**
     * Reads the unit, the master flag and the user id from preferences once; only the master flag
     * is refreshed later, by setBrewPrints.
     */
    public BrewPrintItemAdapter(Activity activity, RecyclerViewClickListener listener,
						        boolean isReplicationBrewPrints) {
        mActivity = activity;
        mItemListener = listener;
        mUnitType = new SettingPreference(activity).getWeightUnit();
        AccountPreference accountPreference = new AccountPreference(activity);
        mIsMaster = accountPreference.isMaster();
        currentUserId = accountPreference.getUserId();
        mIsReplicationList = isReplicationBrewPrints;
        // Replication lists start with the replication-thumb flag set, and the placeholder drawable
        // is chosen from that flag.
        mIsReplicationThumb = isReplicationBrewPrints;
        mThumbnailResId = mIsReplicationThumb ? R.drawable.icon_replication_placeholder : R.drawable.icon_home_thumb_default;
    }

    /**
     * Replaces the whole list with a copy, so later changes to the caller's list are not seen
     * until the next call, and then rebinds every row. The master flag is read again here so that
     * the new-print tile's title follows the current account.
     */
    public void setBrewPrints(List<BrewPrint> brewPrints) {
        mIsMaster = new AccountPreference(mActivity).isMaster();
        mBrewPrints = new ArrayList<>(brewPrints);
        notifyDataSetChanged();
    }

    /**
     * Changes only the placeholder for rows bound from now on. It does not notify the adapter, so
     * rows already on screen keep their image until rebound, and it does not change the list mode.
     */
    public void setIsReplicationThumb(boolean isReplicationThumb) {
        mIsReplicationThumb = isReplicationThumb;
        mThumbnailResId = mIsReplicationThumb ? R.drawable.icon_replication_placeholder : R.drawable.icon_home_thumb_default;
    }

    /**
     * Inflates one layout per view type; the three codes cover every value getItemViewType
     * returns.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == HISTORY_DATA) {
            View view = LayoutInflater.from(viewGroup.getContext())
                                    .inflate(R.layout.layout_brewprint_item, viewGroup, false);
            return new BrewPrintViewHolder(view);
        } else if (viewType == NEW_DATA) {
            View view = LayoutInflater.from(viewGroup.getContext())
                                    .inflate(R.layout.brewprint_new_item, viewGroup, false);
            // The tile needs no per-row data, so its click handler is attached once here rather
            // than on each bind.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScaleCommunicationService service = ((Brewmaster)mActivity.getApplication()).getScaleCommunicationService();
                    // Creating a print needs a connected scale: a missing service or a
                    // disconnected one only shows a message with a single button that closes it.
                    if (service == null || !service.isConnected()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage(R.string.dialog_msg_connect_scale);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.create().show();
                    } else {
                        CreateBrewPrintActivity.goCreateBrewPrint(mActivity);
                    }
                }
            });
            return new LogABrewViewHolder(view);
        } else if (viewType == REPLICATION_DATA) {
            View view = LayoutInflater.from(viewGroup.getContext())
                                    .inflate(R.layout.replication_print_item, viewGroup, false);
            return new ReplicationPrintViewHolder(view);
        }

        return null;
    }

    /**
     * Fills a row according to its holder type. Print rows read mBrewPrints at the same position,
     * which lines up because the new-print tile, when present, sits after the last print.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof BrewPrintItemAdapter.BrewPrintViewHolder) {
            // A null or empty list, or a position past its end, leaves the row as it was; the tile
            // position in the home list never reaches here because it gets a LogABrewViewHolder.
            if (mBrewPrints != null && mBrewPrints.size() > 0 && position < mBrewPrints.size()) {
                final BrewPrint bp = mBrewPrints.get(position);
                final BrewPrintViewHolder holder = (BrewPrintViewHolder) viewHolder;

                // The id view is hidden rather than emptied when there is no id, so a recycled row
                // never keeps the previous print's id.
                if (!TextUtils.isEmpty(bp.getParseObjectId())) {
                    holder.textParseId.setText("#" + bp.getParseObjectId());
                    holder.textParseId.setVisibility(View.VISIBLE);
                } else {
                    holder.textParseId.setVisibility(View.GONE);
                }

                holder.textTitle.setText(bp.getName());
                holder.textDate.setText(Utils.formatBrewPrintDate(bp.getBrewedAt()));

                // The total time is stored in seconds and turned into a Date for
                // Utils.formatTimer; for example, 95 becomes 95000 ms.
                Calendar calendarTotalTime = Calendar.getInstance();
                calendarTotalTime.setTimeInMillis(bp.getTotalTime() * 1000L);// seconds -> milliseconds
                holder.textTime.setText(Utils.formatTimer(calendarTotalTime.getTime()));
                holder.textBeanName.setText(mBrewPrints.get(position).getBean());

                double beanWeightGram = mBrewPrints.get(position).getBeanWeight();
                // Unit 0 formats the gram value with 0 as the second argument; any other unit
                // converts to ounces first and passes 1.
                if (mUnitType == 0) {
                    holder.textBeanWeight.setText(Utils.formatWeightWithUnit(
                            beanWeightGram, 0, mActivity, false));
                } else {
                    holder.textBeanWeight.setText(Utils.formatWeightWithUnit(
                            Utils.gramToOunce(beanWeightGram), 1, mActivity, false));
                }

                // The final weight follows the same unit rule as the bean weight above.
                String finalWeight = mUnitType == 0
                        ? Utils.formatWeightWithUnit(bp.getFinalWeight(), 0, mActivity, false)
                        : Utils.formatWeightWithUnit(Utils.gramToOunce(bp.getFinalWeight()), 1, mActivity, false);
                holder.textWeight.setText(finalWeight);

                // Only the first photo is used as the thumbnail.
                // The row's image is tagged with the print it shows, so a download that ends
                // after the row was reused for another print is not shown in it.
                holder.imgPhoto.setTag(bp.getUuid());
                List<String> photoNames = bp.getPhotoNameList();
                // With a photo name, the local file is tried first; a print with no names goes
                // straight to the placeholder.
                if (photoNames.size() > 0) {
                    String photoName = photoNames.get(0);
                    final File photoFile = PictureHelper.getBrewPhotoFile(mActivity, photoName);
                    // Picasso decodes a file that is present, shows the placeholder meanwhile,
                    // fits the image to the view and rounds its left corners at radius 10.
                    if (photoFile != null && photoFile.exists()) {
                        Picasso.with(mActivity).load(photoFile)
                                .placeholder(mThumbnailResId)
                                .fit()
                                .transform(new RoundedCornersTransformation(10, 0, RoundedCornersTransformation.CornerType.LEFT))
                                .into(holder.imgPhoto);
                    } else {
                        // No local file yet: the placeholder is shown now, then the first photo
                        // URL is fetched into the same file path so later binds find it on disk.
                        Picasso.with(mActivity).load(mThumbnailResId)
                                .fit()
                                .transform(new RoundedCornersTransformation(10, 0, RoundedCornersTransformation.CornerType.LEFT))
                                .into(holder.imgPhoto);

                        // The download runs off the main thread because Android does not allow
                        // network I/O there; a new thread is started for every bind that misses
                        // the file.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<String> photoUrlList = bp.getPhotoUrlList();
                                if (photoUrlList.size() > 0) {
                                    String photoUrl = photoUrlList.get(0);
                                    if (photoUrl != null) {
                                        // Only a download that reports success triggers a reload;
                                        // a failure leaves the placeholder in place.
                                        if (Utils.downloadFromUrlToFile(photoUrl, photoFile)) {
                                            // Views may only be touched on the main thread, so the
                                            // reload is posted back to it.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Skips the reload when the activity is finishing or
                                                    // when the row's tag no longer holds this print's
                                                    // uuid.
                                                    if (mActivity != null && !mActivity.isFinishing()
                                                            && bp.getUuid().equals(holder.imgPhoto.getTag())) {
                                                        Picasso.with(mActivity).load(photoFile)
                                                                .placeholder(mThumbnailResId)
                                                                .fit()
                                                                .transform(new RoundedCornersTransformation(10, 0, RoundedCornersTransformation.CornerType.LEFT))
                                                                .into(holder.imgPhoto);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        });
                        thread.start();
                    }
                } else {
                    // Prints without photo names show the placeholder with the same fit and corner
                    // rounding.
                    Picasso.with(mActivity).load(mThumbnailResId)
                            .fit()
                            .transform(new RoundedCornersTransformation(10, 0, RoundedCornersTransformation.CornerType.LEFT))
                            .into(holder.imgPhoto);
                }
            }
        } else if (viewHolder instanceof BrewPrintItemAdapter.LogABrewViewHolder) {
            ((BrewPrintItemAdapter.LogABrewViewHolder) viewHolder).textTitle.setText(mIsMaster
                    ? R.string.home_btn_create_masterprint : R.string.home_btn_log_a_brew);
        } else if (viewHolder instanceof ReplicationPrintViewHolder) {
            // Replication rows follow the same steps as home-list print rows, plus an owner label.
            if (mBrewPrints != null && mBrewPrints.size() > 0 && position < mBrewPrints.size()) {
                final BrewPrint bp = mBrewPrints.get(position);
                final ReplicationPrintViewHolder holder = (ReplicationPrintViewHolder) viewHolder;

                if (!TextUtils.isEmpty(bp.getParseObjectId())) {
                    holder.textParseId.setText("#" + bp.getParseObjectId());
                    holder.textParseId.setVisibility(View.VISIBLE);
                } else {
                    holder.textParseId.setVisibility(View.GONE);
                }

                holder.textTitle.setText(bp.getName());
                holder.textDate.setText(Utils.formatBrewPrintDate(bp.getBrewedAt()));

                Calendar calendarTotalTime = Calendar.getInstance();
                calendarTotalTime.setTimeInMillis(bp.getTotalTime() * 1000L);// seconds -> milliseconds
                holder.textTime.setText(Utils.formatTimer(calendarTotalTime.getTime()));
                holder.textBeanName.setText(mBrewPrints.get(position).getBean());

                // Prints from another user have their owner shown through AUser; the current
                // user's own prints hide the label.
                if (!bp.getUserId().equals(currentUserId)) {
                    AUser.currentUser(mActivity).setBrewPrintOwner(holder.textOwner, bp.getUserId());
                } else {
                    holder.textOwner.setVisibility(View.GONE);
                }

                double beanWeightGram = mBrewPrints.get(position).getBeanWeight();
                if (mUnitType == 0) {
                    holder.textBeanWeight.setText(
                            Utils.formatWeightWithUnit(beanWeightGram, 0, mActivity, false));
                } else {
                    holder.textBeanWeight.setText(
                            Utils.formatWeightWithUnit(Utils.gramToOunce(beanWeightGram), 1, mActivity, false));
                }

                String finalWeight = mUnitType == 0
                        ? Utils.formatWeightWithUnit(bp.getFinalWeight(), 0, mActivity, false)
                        : Utils.formatWeightWithUnit(Utils.gramToOunce(bp.getFinalWeight()), 1, mActivity, false);
                holder.textWeight.setText(finalWeight);

                // The row's image is tagged with the print it shows, so a download that ends
                // after the row was reused for another print is not shown in it.
                holder.imgPhoto.setTag(bp.getUuid());
                List<String> photoNames = bp.getPhotoNameList();
                if (photoNames.size() > 0) {
                    String photoName = photoNames.get(0);

                    // Same local-first lookup as for home-list print rows, with the same
                    // placeholder and download fallback.
                    final File photoFile = PictureHelper.getBrewPhotoFile(mActivity, photoName);
                    if (photoFile != null && photoFile.exists()) {
                        Picasso.with(mActivity).load(photoFile)
                                .placeholder(mThumbnailResId)
                                .fit()
                                .transform(new RoundedCornersTransformation(10, 0, RoundedCornersTransformation.CornerType.LEFT))
                                .into(holder.imgPhoto);
                    } else {
                        Picasso.with(mActivity).load(mThumbnailResId)
                                .fit()
                                .transform(new RoundedCornersTransformation(10, 0, RoundedCornersTransformation.CornerType.LEFT))
                                .into(holder.imgPhoto);

                        // Same background fetch as for home-list print rows, with the same tag
                        // check before the reload.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<String> photoUrlList = bp.getPhotoUrlList();
                                if (photoUrlList.size() > 0) {
                                    String photoUrl = photoUrlList.get(0);
                                    if (photoUrl != null) {
                                        if (Utils.downloadFromUrlToFile(photoUrl, photoFile)) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mActivity != null && !mActivity.isFinishing()
                                                            && bp.getUuid().equals(holder.imgPhoto.getTag())) {
                                                        Picasso.with(mActivity).load(photoFile)
                                                                .placeholder(mThumbnailResId)
                                                                .fit()
                                                                .transform(new RoundedCornersTransformation(10, 0, RoundedCornersTransformation.CornerType.LEFT))
                                                                .into(holder.imgPhoto);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        });
                        thread.start();
                    }
                } else {
                    Picasso.with(mActivity).load(mThumbnailResId)
                            .fit()
                            .transform(new RoundedCornersTransformation(10, 0, RoundedCornersTransformation.CornerType.LEFT))
                            .into(holder.imgPhoto);
                }
            }
        }
    }

    /**
     * Worked example: with three prints and no replication mode, positions 0 to 2 are print rows
     * and position 3 is the new-print tile; a null or empty list makes position 0 the tile.
     * Replication mode returns the replication type for every position.
     */
    @Override
    public int getItemViewType(int position) {
        if (mIsReplicationList) {
            return REPLICATION_DATA;
        }
        if (mBrewPrints != null && mBrewPrints.size() > 0) {
            if (position == mBrewPrints.size()) {
                return NEW_DATA;
            } else {
                return HISTORY_DATA;
            }
        } else {
            return NEW_DATA;
        }
    }

    /**
     * Matches getItemViewType: home lists add one for the tile, so three prints give 4 and a null
     * list gives 1; replication lists give exactly the print count, or 0 when the list is null.
     */
    @Override
    public int getItemCount() {
        if (mIsReplicationList) {
            return mBrewPrints != null ? mBrewPrints.size() : 0;
        }
        return mBrewPrints != null ? mBrewPrints.size() + 1 : 1;
    }

    /**
     * Row for a home-list print with a swipe-out delete button; clicks on the row surface and on
     * the delete button both come to onClick.
     */
    class BrewPrintViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textParseId;
        TextView textBeanName;
        TextView textBeanWeight;
        TextView textWeight;
        TextView textDate;
        TextView textTime;
        TextView textTitle;
        TextView delete;
        ImageView imgPhoto;

        /**
         * Looks up the row's views once here, so binding only sets their content.
         */
        public BrewPrintViewHolder(View itemView) {
            super(itemView);
            delete = (TextView) itemView.findViewById(R.id.brewprint_delete);
            imgPhoto = (ImageView) itemView.findViewById(R.id.home_brew_print_photo);
            textParseId = (TextView) itemView.findViewById(R.id.home_brew_print_parse_id);
            textTitle = (TextView) itemView.findViewById(R.id.home_brew_print_title);
            textDate = (TextView) itemView.findViewById(R.id.home_brew_print_date);
            textTime = (TextView) itemView.findViewById(R.id.home_brew_print_text_time);
            textBeanName = (TextView) itemView.findViewById(R.id.home_brew_print_bean_name);
            textBeanWeight = (TextView) itemView.findViewById(R.id.home_brew_print_text_bean_weight);
            textWeight = (TextView) itemView.findViewById(R.id.home_brew_print_text_total_weight);

            SwipeLayout swipeLayout =  (SwipeLayout) itemView.findViewById(R.id.swipe);
            if (mIsReplicationList) {
                swipeLayout.setSwipeEnabled(false);
            }

            delete.setOnClickListener(this);
            // PullOut slides the delete button in from the right edge as the surface is dragged
            // left.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, delete);
            swipeLayout.getSurfaceView().setOnClickListener(this);

            // The surface loses its click handler while fully open and gets it back when fully
            // closed, so tapping an open row does not also open the print.
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onClose(SwipeLayout layout) {
                    //when the SurfaceView totally cover the BottomView.
                    layout.getSurfaceView().setOnClickListener(BrewPrintViewHolder.this);
                }
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                    //you are swiping.
                }
                public void onStartOpen(SwipeLayout layout) {
                }
                public void onStartClose(SwipeLayout layout) {
                }
                public void onOpen(SwipeLayout layout) {
                    //when the BottomView totally show.
                    layout.getSurfaceView().setOnClickListener(null);
                }
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                    //when user's hand released.
                }
            });
        }

        /**
         * The view id picks the callback, and getLayoutPosition indexes mBrewPrints directly,
         * which holds because print rows occupy positions 0 to size minus 1. Clicks from views
         * with other ids do nothing.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.brewprint_data:
                    mItemListener.recyclerViewListClicked(view, mBrewPrints.get(getLayoutPosition()));
                    break;
                case R.id.brewprint_delete:
                    mItemListener.recyclerViewDeleteClicked(view, mBrewPrints.get(getLayoutPosition()));
                    break;
            }
        }
    }

    /**
     * Holder for the new-print tile; on bind, only its title changes, to the master text or the
     * log-a-brew text.
     */
    class LogABrewViewHolder extends RecyclerView.ViewHolder {
        TextView textTitle;

        public LogABrewViewHolder(View itemView) {
            super(itemView);
            textTitle = (TextView) itemView.findViewById(R.id.home_text_new_item);
        }
    }

    /**
     * Row for a replication print; it has an owner label and no swipe or delete.
     */
    class ReplicationPrintViewHolder extends RecyclerView.ViewHolder {
        TextView textParseId;
        TextView textBeanName;
        TextView textBeanWeight;
        TextView textWeight;
        TextView textDate;
        TextView textTime;
        TextView textTitle;
        TextView textOwner;
        ImageView imgPhoto;

        public ReplicationPrintViewHolder(View view) {
            super(view);

            imgPhoto = (ImageView) view.findViewById(R.id.home_brew_print_photo);
            textParseId = (TextView) view.findViewById(R.id.home_brew_print_parse_id);
            textTitle = (TextView) view.findViewById(R.id.home_brew_print_title);
            textBeanName = (TextView) view.findViewById(R.id.home_brew_print_bean_name);
            textDate = (TextView) view.findViewById(R.id.home_brew_print_date);
            textOwner = (TextView) view.findViewById(R.id.home_brew_print_owner);
            textBeanWeight = (TextView) view.findViewById(R.id.home_brew_print_text_bean_weight);
            textTime = (TextView) view.findViewById(R.id.home_brew_print_text_time);
            textWeight = (TextView) view.findViewById(R.id.home_brew_print_text_total_weight);

            // A tap anywhere on the row opens the print; replication rows have no delete callback.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mItemListener.recyclerViewListClicked(view, mBrewPrints.get(getLayoutPosition()));
                }
            });
        }
    }
}
