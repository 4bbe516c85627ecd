/*
 * Lets the user pick tribes from a grid and hands the picks back to the caller. The starting picks
 * come from the caller's "tribes" extra and are copied into mTribes; the grid adapter reads
 * mTribes to choose each cell's icon, and onItemClick toggles a tribe in it and redraws the grid.
 * Done returns mTribes as the result, while Cancel leaves the result unset.
 */
package co.priveza.brewmaster.view.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.utils.TribeResRetriever;
import co.priveza.brewmaster.view.BaseActivity;

import java.util.ArrayList;

/**
 * Grid of all tribes; a tap toggles one. Done returns the chosen ones as the "tribes" extra
 * (ArrayList<Integer>, in the order chosen) with RESULT_OK; Cancel returns nothing.
 */
public class JoinTribesActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /** AccountPreference never stores tribe 17, so it is not offered. */
    private static final int NOT_OFFERED = 17;

    /**
     * The picked tribe numbers, in the order picked. This is a copy of the caller's list, so
     * toggling never changes the intent's extra.
     */
    private ArrayList<Integer> mTribes;
    /**
     * Maps grid positions to tribe numbers. Positions 0 to 16 hold tribes 0 to 16, and each later
     * position holds the tribe one above it because 17 is skipped; for example, position 17 shows
     * tribe 18.
     */
    private final ArrayList<Integer> mOffered = new ArrayList<>();
    private BaseAdapter mAdapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_join_tribes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This screen sets up its own toolbar as the action bar, with the title and the home icon
        // hidden.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        ArrayList<Integer> given = getIntent().getIntegerArrayListExtra("tribes");
        // A missing extra starts with nothing picked.
        mTribes = given == null ? new ArrayList<Integer>() : new ArrayList<>(given);
        for (int i = 0; i < TribeResRetriever.getTribesNum(); i++) {
            if (i != NOT_OFFERED)
                mOffered.add(i);
        }

        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mOffered.size();
            }

            @Override
            public Object getItem(int position) {
                return mOffered.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The id is the tribe number, not the position, so the id passed to onItemClick is
                // the tribe itself.
                return mOffered.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused; otherwise a new one is inflated without attaching it,
                // since the grid attaches it.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.layout_join_tribes_item, parent, false);
                int tribe = mOffered.get(position);
                // A chosen tribe shows its icon, the others their default (unchosen) icon.
                ((ImageView) view.findViewById(R.id.tribe_icon)).setImageResource(mTribes.contains(tribe)
                        ? TribeResRetriever.getIconResId(tribe) : TribeResRetriever.getIconResIdDefault(tribe));
                ((TextView) view.findViewById(R.id.tribe_name)).setText(TribeResRetriever.getStringResId(tribe));
                return view;
            }
        };
        GridView grid = (GridView) findViewById(R.id.tribes_grid);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);

        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tribe is kept as an Integer so that remove(Object) deletes that tribe number rather
        // than the element at that index. When remove finds nothing and returns false, the tribe
        // is added at the end.
        Integer tribe = mOffered.get(position);
        if (!mTribes.remove(tribe))
            mTribes.add(tribe);
        // Every visible cell is rebound, which swaps the toggled tribe's icon.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.done:
                Intent data = new Intent();
                data.putIntegerArrayListExtra("tribes", mTribes);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.cancel:
                // With no setResult call the caller receives RESULT_CANCELED and no data.
                finish();
                break;
        }
    }
}
