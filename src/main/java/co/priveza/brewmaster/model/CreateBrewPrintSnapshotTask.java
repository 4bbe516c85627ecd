/*
 * Renders a recorded weight series as a small curve bitmap, saves it as a PNG named by uuid, and
 * shows it in an ImageView. The three AsyncTask phases share bmp. onPreExecute smooths the data
 * with prepareData() and draws the curve on the UI thread, and doInBackground writes the file on a
 * worker thread. onPostExecute then sets the image only if the view still belongs to the same
 * uuid.
 */
package co.priveza.brewmaster.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.utils.PictureHelper;
import co.priveza.brewmaster.view.widget.BrewPrintSnapshotView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class CreateBrewPrintSnapshotTask extends AsyncTask<Void, Void, Void> {

    private ImageView imgSnapshot;
    private ArrayList<Double> listWeight, listSpeed3s, listAdjustWeight;

    private Activity activity;
    private Bitmap bmp;
    private String uuid;

    private double maxSpeed3s;
    private int unitType;

    public CreateBrewPrintSnapshotTask(Activity activity, ArrayList<Double> listWeight, ImageView imgSnapshot, int unitType, String uuid) {
        this.activity = activity;
        this.listWeight = listWeight;
        this.imgSnapshot = imgSnapshot;
        this.unitType = unitType;
        this.uuid = uuid;
    }

    public CreateBrewPrintSnapshotTask(Activity activity, ArrayList<Double> listSpeed3s, int unitType, String uuid) {
        this.activity = activity;
        this.listSpeed3s = listSpeed3s;
        this.unitType = unitType;
        this.uuid = uuid;
    }

    @Override
    protected void onPreExecute() {
        // Only the weight constructor sets listWeight. With the speed constructor no curve is
        // drawn, bmp stays null and no file is written.
        if (listWeight != null) {
            prepareData();
        }

        if (listAdjustWeight != null && listAdjustWeight.size() > 0) {
            float padding = activity.getResources()
                    .getDimensionPixelSize(R.dimen.home_snapshot_padding);

            float bitmapWidth = activity.getResources()
                    .getDimensionPixelSize(R.dimen.home_snapshot_width);

            float bitmapHeight = activity.getResources()
                    .getDimensionPixelSize(R.dimen.home_snapshot_height) - padding;

            // The smoothed list never decreases, so its last entry is the largest weight.
            double maxAdjustWeight = listAdjustWeight.get(listAdjustWeight.size() - 1);

            // Scales the largest weight to 80% of the drawable height. With a height of 100 px and
            // a maximum of 200, yScale is 0.4, so the top of the curve sits 80 px above the padded
            // baseline.
            float yScale = (float) (bitmapHeight / maxAdjustWeight) * 0.8f;

            BrewPrintSnapshotView view = new BrewPrintSnapshotView(activity, null);
            view.setLayoutParams(new LinearLayout.LayoutParams((int) bitmapWidth, (int) bitmapHeight));
            view.layout(0, 0, (int) bitmapWidth, (int) bitmapHeight);
            view.setBackgroundColor(Color.TRANSPARENT);

            float segmentIndex = 0.0f;
            // Draws one segment per five samples, from sample i-5 to sample i, advancing 4 px each
            // time. With 19 samples, segments end at i = 5, 10 and 15 and span x 0 to 12; samples
            // after the last multiple of five are not drawn.
            for (int i = 1; i < listAdjustWeight.size(); i++) {
                if (i % 5 == 0) {
                    int dotStep3s = i / 5;

                    if (dotStep3s > 0) {
                        view.addLine(segmentIndex * 4.0f,
                                bitmapHeight - listAdjustWeight.get(i - 5).floatValue() * yScale - padding,
                                (segmentIndex + 1) * 4.0f,
                                bitmapHeight - (float) (listAdjustWeight.get(i) * yScale) - padding);
                        segmentIndex++;
                    }
                }
            }

            // A view that was laid out but never measured reports a measured size of 0, and
            // Bitmap.createBitmap throws for a zero size. The view is therefore measured exactly
            // at its laid-out size first.
            if (view.getMeasuredHeight() <= 0) {
                int w = view.getWidth();
                int h = view.getHeight();
                int widthSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
                view.measure(widthSpec, heightSpec);
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            }

            bmp = Bitmap.createBitmap(view.getMeasuredWidth(),
                    view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bmp);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(canvas);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Without a drawn curve there is nothing to write, so no empty file is left.
        if (bmp == null) {
            return null;
        }

        File outputFile = PictureHelper.getBrewPrintSnapshotPath(activity, uuid);

        // try-with-resources closes the stream even when compress or flush throws. The exception
        // is only printed, which may leave a partial file.
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The tag check stops a recycled ImageView that now shows another brew from receiving this
        // snapshot.
        if (bmp != null && imgSnapshot != null && imgSnapshot.getTag() != null) {
            String imgTag = (String) imgSnapshot.getTag();
            if (TextUtils.equals(imgTag, uuid)) {
                imgSnapshot.setImageBitmap(bmp);
            }
        }
    }

    /**
     * Builds listAdjustWeight as a copy, so the caller's list is untouched. It then makes the copy
     * non-decreasing and pads its end with the last positive weight.
     */
    private void prepareData() {
        listAdjustWeight = new ArrayList<>();
        listAdjustWeight.addAll(listWeight);

        boolean hasData = false;
        for (double weight : listAdjustWeight) {
            if (weight > 0) {
                hasData = true;
                break;
            }
        }

        // Handle the case that weight data temporarily decreases.
        for (int i = 0; i < listAdjustWeight.size(); i++) {
            // Each drop is raised to the previous value, so [0, 2, 1, 4] becomes [0, 2, 2, 4].
            if (i > 0 && listAdjustWeight.get(i) < listAdjustWeight.get(i - 1)) {
                listAdjustWeight.set(i, listAdjustWeight.get(i - 1));
            }
        }

        double lastPositiveValue = 0;
        int lastPositiveIndex;
        for (lastPositiveIndex = listAdjustWeight.size() - 1; lastPositiveIndex >= 0; lastPositiveIndex--) {
            if (listAdjustWeight.get(lastPositiveIndex) > 0) {
                lastPositiveValue = listAdjustWeight.get(lastPositiveIndex);
                break;
            }
        }
        // After the pass above, no lower value follows a positive one. This count is therefore 0
        // whenever any weight is positive, and equals the list size when none is.
        int endZeroCount = listAdjustWeight.size() - 1 - lastPositiveIndex;

        // Ensures at least 15 trailing samples that hold the final weight. For example, [0, 2, 2,
        // 4] gains 15 copies of 4 and grows to 19 entries. A list with no positive weight and
        // fewer than 15 entries is padded with zeros up to 15.
        if (endZeroCount < 15) {
            for (int i = 0; i < 15 - endZeroCount; i++) {
                listAdjustWeight.add(lastPositiveValue);
            }
        }

    }
}
