package co.priveza.brewmaster.view.home;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.model.DataProvider;
import co.priveza.brewmaster.model.entity.BrewPrint;
import co.priveza.brewmaster.model.entity.SyncData;
import co.priveza.brewmaster.view.DrawerUiPage;
import co.priveza.brewmaster.view.ShowBrewPrintActivity;
import com.daimajia.swipe.SwipeLayout;

import java.util.Date;

import org.json.JSONException;

/**
 * Home drawer page: the current account's brew prints, newest first, with a search field and the
 * trailing "Log a brew" row of BrewPrintItemAdapter.
 */
public class HomeFragment extends Fragment implements DrawerUiPage,
        BrewPrintItemAdapter.RecyclerViewClickListener {

    private EditText mSearch;
    private BrewPrintItemAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        mAdapter = new BrewPrintItemAdapter(getActivity(), this, false);
        RecyclerView list = (RecyclerView) root.findViewById(R.id.home_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(mAdapter);

        mSearch = (EditText) root.findViewById(R.id.home_search);
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateUi();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A print saved or deleted in another screen shows on return.
        updateUi();
    }

    /**
     * Lists all prints of the current account, or those whose name or bean holds the search key.
     */
    @Override
    public void updateUi() {
        if (mAdapter == null) {
            return;
        }
        String userId = new AccountPreference(getActivity()).getUserId();
        String key = mSearch.getText().toString().trim();
        mAdapter.setBrewPrints(TextUtils.isEmpty(key)
                ? DataProvider.getInstance().getBrewPrints(userId)
                : DataProvider.getInstance().searchBrewPrints(key, userId));
    }

    @Override
    public void recyclerViewListClicked(View v, BrewPrint brewPrint) {
        ShowBrewPrintActivity.goShowBrewPrint(getActivity(), brewPrint);
    }

    /**
     * Removes the print with its photo files, queues the remote delete and starts the upload. The
     * row is closed first, so the print that takes its place is not shown swiped open.
     */
    @Override
    public void recyclerViewDeleteClicked(View v, BrewPrint brewPrint) {
        ((SwipeLayout) v.getParent()).close();
        DataProvider dataProvider = DataProvider.getInstance();
        dataProvider.deleteBrewPrint(brewPrint);
        dataProvider.saveSyncData(new SyncData(null, SyncData.Action.DELETE, new Date(), "BrewPrint", brewPrint.getUuid()));
        try {
            dataProvider.uploadBrewPrints();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateUi();
    }
}
